/*
 * Holds one tag's id and name, as parsed from NewsItem's tags array.
 */
package org.zalreria.nasimekaramat.news;

public class NewsTag {

    public int id;
    public String name;

    public NewsTag(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
