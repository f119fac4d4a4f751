/*
 * A BaseRecord row holding one required keyword text; toString prints it.
 */
package com.alnolia.anime.database;

public class SearchKeyword extends BaseRecord {
    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String keyword;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("keyword=").append(keyword).append("]");
        return sb.toString();
    }

}
