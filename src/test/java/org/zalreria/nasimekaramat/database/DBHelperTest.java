package org.zalreria.nasimekaramat.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.news.NewsItem;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static NewsItem news(int id, String images, String collections) throws Exception {
        return new NewsItem(new JSONObject("{id: " + id + ", title: 'Fair', type: 'news', date: '2017-09-10',"
                + " user: {name: 'Office'}, text: 'Come', images: " + images + ", collections: " + collections
                + ", tags: [{id: 4, name: 'science'}], liked: true, is_favorite: false, like: 5, visit: 60,"
                + " comment: 2, source: 'School', files: [{link: 'http://x/a.pdf', name_file: 'A', file_type: 'pdf'}],"
                + " links: [{link_address: 'http://x', link_name: 'X'}]}"));
    }

    @Test
    public void newsRoundTripsWithItsImagesCollectionsAndTags() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertFalse(db.newsExists(3));
        db.saveNews(news(3, "['http://x/1.png', 'http://x/2.png']", "[4, 1]"));
        db.saveNews(news(5, "[]", "[]"));
        assertTrue(db.newsExists(3));

        NewsItem stored = db.getNews(3);
        assertEquals("Fair|Come|2017-09-10|Office|news|0|School|true;;;false;;;5;;;60;;;2;;;",
                stored.title + "|" + stored.content + "|" + stored.createDate + "|" + stored.publisher + "|"
                        + stored.type + "|" + stored.state + "|" + stored.source + "|" + stored.details);
        assertEquals("http://x/a.pdf;;;A;;;pdf;;;", stored.attachments);
        assertEquals("http://x;;;X;;;", stored.addresses);
        assertArrayEquals(new String[]{"http://x/1.png", "http://x/2.png"}, stored.images);
        assertArrayEquals(new int[]{4, 1}, stored.collections);
        assertEquals("science", stored.tags.get(0).name);

        ContentValues values = new ContentValues();
        values.put("title", "Science fair");
        values.put("state", 1);
        db.updateNews(values, 3);
        db.saveNewsImages(new String[]{"http://x/3.png"}, 3);
        stored = db.getNews(3);
        assertEquals("Science fair|1|Come", stored.title + "|" + stored.state + "|" + stored.content);
        assertArrayEquals(new String[]{"http://x/3.png"}, db.getNewsImages(3));

        assertEquals(0, db.getNewsImages(5).length);
        assertNull(db.getNews(5).images);
        assertNull(db.getNews(9));
        assertEquals(3, db.getNewsByCollection(4).get(0).id);
        assertEquals(0, db.getNewsByCollection(2).size());
        assertEquals(5, db.getNewsItems(false).get(0).id);
        assertEquals(3, db.getNewsItems(true).get(0).id);
    }
}
