/*
 * Stores news items in SQLite: one news row per item, keyed by its server id, plus three child
 * tables linked by news_id. saveNews inserts the row only when the id is new, then replaces the
 * item's child rows. Every reader goes through query, which builds a NewsItem from each row and
 * then attaches its images, collections and tags with separate queries. A version change drops
 * every table and recreates it empty.
 */
package org.zalreria.nasimekaramat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.news.NewsTag;

/**
 * The app's store of news. The news table's columns follow the order NewsItem(Cursor) reads; each
 * news item's images, collections and tags are kept in their own tables.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "news.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which discards all stored news.
     */
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, content TEXT, create_date TEXT,"
                + " timestamp INTEGER, publisher TEXT, type TEXT, state INTEGER DEFAULT 0, audio TEXT,"
                + " links TEXT, details TEXT, source TEXT)");
        // position preserves image order, because rows read without ORDER BY come back in no
        // guaranteed order.
        db.execSQL("CREATE TABLE news_images (news_id INTEGER, position INTEGER, url TEXT)");
        db.execSQL("CREATE TABLE news_collections (news_id INTEGER, collection_id INTEGER)");
        db.execSQL("CREATE TABLE news_tags (news_id INTEGER, tag_id INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The child tables are dropped too; otherwise their rows would point at news ids that no
        // longer exist.
        for (String table : new String[]{"news", "news_images", "news_collections", "news_tags"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * This forces creation or upgrade of the database now instead of at the first query.
     */
    public void openDataBase() {
        getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    public boolean newsExists(int id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM news WHERE id = ?", new String[]{"" + id});
        try {
            // moveToFirst is true only when a row matched, so no column needs to be read.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a new item (read state 0) with its images, collections and tags.
     */
    public void saveNews(NewsItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("title", item.title);
        values.put("content", item.content);
        values.put("create_date", item.createDate);
        values.put("timestamp", (long) item.timestamp);
        values.put("publisher", item.publisher);
        values.put("type", item.type);
        values.put("state", item.state);
        // Two column names differ from the field names: audio holds attachments and links holds
        // addresses.
        values.put("audio", item.attachments);
        values.put("links", item.addresses);
        values.put("details", item.details);
        values.put("source", item.source);
        // CONFLICT_IGNORE leaves an existing row untouched, including its state, yet the saves
        // below still run and replace its images, collections and tags.
        getWritableDatabase().insertWithOnConflict("news", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // A null list leaves that table's rows as they are, while an empty list clears them
        // through replaceRows.
        if (item.images != null)
            saveNewsImages(item.images, item.id);
        if (item.collections != null)
            saveNewsCollections(item.collections, item.id);
        if (item.tags != null)
            saveNewsTags(item.tags, item.id);
    }

    public void updateNews(ContentValues values, int id) {
        // Only the given columns change; an id that is not stored updates nothing.
        getWritableDatabase().update("news", values, "id = ?", new String[]{"" + id});
    }

    /**
     * Each save replaces the item's earlier list.
     */
    public void saveNewsImages(String[] images, int id) {
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            ContentValues values = new ContentValues();
            // position is the array index, so {a, b} gives rows (0, a) and (1, b), which
            // getNewsImages reads back in that order.
            values.put("position", i);
            values.put("url", images[i]);
            rows.add(values);
        }
        replaceRows("news_images", id, rows);
    }

    public void saveNewsCollections(int[] collections, int id) {
        List<ContentValues> rows = new ArrayList<>();
        for (int collection : collections) {
            ContentValues values = new ContentValues();
            values.put("collection_id", collection);
            rows.add(values);
        }
        replaceRows("news_collections", id, rows);
    }

    public void saveNewsTags(List<NewsTag> tags, int id) {
        List<ContentValues> rows = new ArrayList<>();
        for (NewsTag tag : tags) {
            ContentValues values = new ContentValues();
            values.put("tag_id", tag.id);
            values.put("name", tag.name);
            rows.add(values);
        }
        replaceRows("news_tags", id, rows);
    }

    /**
     * The delete and the inserts share one transaction, so a failure partway keeps the old rows.
     */
    private void replaceRows(String table, int id, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, "news_id = ?", new String[]{"" + id});
            for (ContentValues values : rows) {
                // news_id is added to each caller's ContentValues here, so the rows built above
                // need not carry it.
                values.put("news_id", id);
                db.insert(table, null, values);
            }
            // Without this call, endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored item with its images, collections and tags (each null when there are none, as
     * NewsItem leaves them for an empty list), or null when the id is not stored.
     */
    public NewsItem getNews(int id) {
        List<NewsItem> items = query("SELECT * FROM news WHERE id = ?", "" + id);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Every stored item, newest (highest id) first unless oldestFirst is set.
     */
    public List<NewsItem> getNewsItems(boolean oldestFirst) {
        return query("SELECT * FROM news ORDER BY id " + (oldestFirst ? "ASC" : "DESC"));
    }

    /**
     * The stored items of one collection, newest first.
     */
    public List<NewsItem> getNewsByCollection(int collectionId) {
        // The IN subquery returns each item once, even if it is linked to the collection more than
        // once.
        return query("SELECT * FROM news WHERE id IN (SELECT news_id FROM news_collections WHERE collection_id = ?)"
                + " ORDER BY id DESC", "" + collectionId);
    }

    /**
     * The item's image urls in their order; an empty array when it has none.
     */
    public String[] getNewsImages(int id) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT url FROM news_images WHERE news_id = ? ORDER BY position", new String[]{"" + id});
        try {
            // The array is sized from getCount, so the loop fills every slot.
            String[] images = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                images[i] = cursor.getString(0);
            }
            return images;
        } finally {
            cursor.close();
        }
    }

    private List<NewsItem> query(String sql, String... args) {
        List<NewsItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                items.add(new NewsItem(cursor));
            }
        } finally {
            cursor.close();
        }
        // Child lists load after the news cursor is closed, with one query per table per item, so
        // 10 items cost 30 more queries.
        for (NewsItem item : items) {
            String[] images = getNewsImages(item.id);
            // getNewsImages gives an empty array, turned into null here so images behave like
            // collections and tags, which are null when there are none.
            item.images = images.length > 0 ? images : null;
            item.collections = getCollections(db, item.id);
            item.tags = getTags(db, item.id);
        }
        return items;
    }

    private int[] getCollections(SQLiteDatabase db, int id) {
        Cursor cursor = db.rawQuery("SELECT collection_id FROM news_collections WHERE news_id = ?", new String[]{"" + id});
        try {
            // No matching rows gives null rather than an empty array.
            if (cursor.getCount() == 0)
                return null;
            int[] collections = new int[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                collections[i] = cursor.getInt(0);
            }
            return collections;
        } finally {
            cursor.close();
        }
    }

    private List<NewsTag> getTags(SQLiteDatabase db, int id) {
        Cursor cursor = db.rawQuery("SELECT tag_id, name FROM news_tags WHERE news_id = ?", new String[]{"" + id});
        try {
            if (cursor.getCount() == 0)
                return null;
            List<NewsTag> tags = new ArrayList<>();
            while (cursor.moveToNext()) {
                tags.add(new NewsTag(cursor.getInt(0), cursor.getString(1)));
            }
            return tags;
        } finally {
            cursor.close();
        }
    }
}
