package com.alnolia.anime.base;

/**
 * Base of the detail, list and player fragments; the members are BaseFragment's.
 */
public class BaseFragment2 extends BaseFragment {
}
