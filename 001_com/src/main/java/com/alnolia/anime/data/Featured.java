/*
 * Featured-content holder with a chosen template, movies and subjects; template is TEMPLATE_A
 * until assigned.
 */
package com.alnolia.anime.data;

public class Featured {

    public static final int TEMPLATE_A = 1;
    public static final int TEMPLATE_B = 2;
    public int template;
    public Movie[] items;
    public Subject[] subjects;
    
    public Featured() {
        this.template = TEMPLATE_A;
    }
}
