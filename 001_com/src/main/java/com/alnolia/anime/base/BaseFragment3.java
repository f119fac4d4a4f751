package com.alnolia.anime.base;

/**
 * Base of the channel and web player fragments; the members are BaseFragment's.
 */
public class BaseFragment3 extends BaseFragment {
}
