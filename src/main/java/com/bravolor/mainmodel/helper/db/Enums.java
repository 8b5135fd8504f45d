/*
 * Holds the SQLite table names, column names and SQL templates used by the database layer. Each
 * column carries a prefix for its table: ii_ for items_info, i_ for items, bi_ for bookmark_items,
 * b_ for bookmarks, hi_ for history, f_ for favorite, n_ for note, e_ for edit and c_ for
 * category. Because of this, joined SELECT * results keep distinct column names. Templates are
 * plain strings: callers fill %s placeholders by formatting and bind ? placeholders as arguments.
 */
package com.bravolor.mainmodel.helper.db;

public class Enums {

    public static final String KEY_I_TITLE = "i_title";
    public static final String KEY_B_CREATED_DATE = "b_created_date";
    public static final String KEY_B_UPDATED_DATE = "b_updated_date";
    public static final String KEY_BI_CREATED_DATE = "bi_created_date";
    public static final String KEY_IUT_ID = "iut_id";
    public static final String KEY_IUT_I_ID = "iut_i_id";
    public static final String KEY_IUT_TITLE = "iut_title";
    public static final String KEY_IUT_S_TITLE = "iut_s_title";
    public static final String KEY_IUT_LANG = "iut_lang";
    public static final String KEY_IUT_BODY = "iut_body";
    public static final String KEY_IUT_NOTE = "iut_note";
    public static final String KEY_IUT_BOOKMARK = "iut_bookmark";
    public static final String KEY_IUT_FAVORITE = "iut_fav";
    public static final String KEY_IUT_IS_EDITED = "iut_is_edited";
    public static final String KEY_IUT_BOOKMARK_COLOR = "iut_bookmark_color";
    public static final String TABLE_ITEMS_FROM_USER_TEMP = "items_from_user_temp";
    /**
     * This is the id column of search_items, not of items. It is joined to ii_i_id in
     * SEARCH_ITEMS_JOIN_SUFFIX and QUERY_FULL_TEXT_SEARCH.
     */
    public static final String KEY_I_ID = "search_i_id";
    public static final String KEY_B_ID = "b_id";
    public static final String KEY_BI_ID = "bi_id";
    public static final String KEY_BI_I_ID = "bi_i_id";
    public static final String KEY_BI_B_ID = "bi_b_id";
    public static final String KEY_H_CREATED_DATE = "hi_created_date";
    public static final String KEY_H_UPDATED_DATE = "hi_updated_date";
    public static final String KEY_H_I_ID = "hi_i_id";
    public static final String KEY_H_ID = "hi_id";
    /**
     * viewcount is not a stored column. It is an alias computed by count in
     * QUERY_HISTORY_WITH_VIEW_COUNT_PAGED and QUERY_HISTORY_WITH_LAST_DATE_PAGED.
     */
    public static final String KEY_H_VIEW_COUNT = "viewcount";
    public static final String KEY_F_CREATED_DATE = "f_created_date";
    public static final String KEY_F_ID = "f_id";
    public static final String KEY_F_I_ID = "f_i_id";
    public static final String KEY_II_TITLE = "ii_i_title";
    public static final String KEY_II_BOOKMARK = "ii_bm";
    public static final String KEY_II_BOOKMARK_COLOR = "ii_bm_color";
    public static final String KEY_II_FAVORITE = "ii_fav";
    public static final String KEY_II_NOTE = "ii_note";
    public static final String KEY_II_IS_EDITED = "ii_edited";
    public static final String KEY_II_IS_ADDED = "ii_added";
    public static final String KEY_II_LANG = "ii_lang";
    public static final String KEY_II_COLUMN_2_TEXT = "ii_col_text_2";
    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
    /**
     * The search title and category live in the generic columns ii_col_text_1 and ii_col_int_2.
     * Queries join ii_col_int_2 to c_id and filter by it in QUERY_ITEM_IDS_BY_TITLE_AND_CATEGORY.
     */
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    public static final String KEY_II_CATEGORY = "ii_col_int_2";
    public static final String KEY_II_ITEM_ID = "ii_i_id";
    public static final String KEY_N_POSITION = "n_position";
    public static final String KEY_N_CREATED_DATE = "n_created_date";
    public static final String KEY_N_UPDATED_DATE = "n_updated_date";
    public static final String KEY_N_I_ID = "n_i_id";
    public static final String KEY_N_ID = "n_id";
    public static final String KEY_N_NOTE = "n_note";
    public static final String KEY_E_DESCRIPTION = "e_desc";
    public static final String KEY_E_UPDATED_DATE = "e_updated_date";
    public static final String KEY_E_ID = "e_id";
    public static final String KEY_E_I_ID = "e_i_id";
    public static final String KEY_C_SEARCH_TITLE = "c_s_title";
    /**
     * docid is the rowid alias of SQLite full-text tables. search_items is queried with MATCH in
     * QUERY_FULL_TEXT_SEARCH.
     */
    public static final String KEY_I_DOCID = "docid";
    public static final String KEY_C_TITLE = "c_title";
    public static final String KEY_C_ID = "c_id";
    public static final String KEY_C_ICON = "c_icon";
    public static final String KEY_C_PARENT_ID = "c_p_id";
    public static final String KEY_C_INDEX_1 = "c_index_1";
    public static final String KEY_C_INDEX_2 = "c_index_2";
    public static final String KEY_C_ITEM_COUNT = "c_i_count";
    public static final String KEY_C_FOLDER_COUNT = "c_f_count";
    public static final String KEY_C_UPDATED = "c_is_updated";
    public static final String KEY_C_NEW = "c_is_new";
    public static final String KEY_C_ADDED = "c_col_3";
    public static final String TABLE_VERSION_FIXER = "ids_convettor";
    public static final String KEY_VF_NEW_ID = "newid";
    public static final String KEY_VF_OLD_ID = "oldid";
    public static final String KEY_IU_I_ID = "iu_i_id";
    public static final String KEY_IU_TITLE = "iu_title";
    public static final String KEY_IU_LANG = "iu_lang";
    public static final String KEY_IU_BODY = "iu_body";
    public static final String KEY_IU_S_TITLE = "iu_s_title";
    public static final String KEY_IU_ID = "iu_id";
    public static final String KEY_B_TITLE = "b_title";
    public static final String KEY_B_COLOR = "b_color";
    public static final String TABLE_ITEM = "search_items";
    public static final String TABLE_ITEMS_FROM_USER = "items_from_user";
    public static final String TABLE_ITEM_DATA = "items";
    public static final String TABLE_ITEM_INFO = "items_info";
    public static final String KEY_ID_BODY = "i_body";
    public static final String KEY_ID_ID = "i_id";
    public static final String TABLE_CATEGORY = "category";
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_BOOKMARKS_ITEMS = "bookmark_items";
    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_HISTORY_ITEMS = "history";
    public static final String TABLE_NOTE = "note";
    public static final String TABLE_EDIT = "edit";
    /**
     * QUERY_HISTORY_BY_ITEM is built from DESC when the class loads, because DESC is declared above
     * it. Reassigning DESC later does not change QUERY_HISTORY_BY_ITEM.
     */
    public static String ASC = "ASC";
    public static String DESC = "DESC";
    /**
     * This has the same literal as KEY_I_TITLE, but it is visible only inside this package.
     */
    static String KEY_IS_IS_TITLE = "i_title";

    /**
     * Templates with %s are filled by String.format before running, and "%%" there yields a
     * literal "%". Templates with ? take bound arguments. QUERY_CATEGORIES_BY_PARENT takes a number,
     * since %d is used.
     */
    public static String QUERY_CATEGORIES_BY_PARENT = "SELECT * FROM category WHERE c_p_id=%d;";
    /**
     * The %s takes a comma-separated id list. For example "4,7" gives c_id IN (4,7).
     */
    public static String QUERY_CATEGORIES_BY_IDS = "SELECT * FROM category WHERE c_id IN (%s)";
    public static String QUERY_BOOKMARKS_BY_IDS = "SELECT b_id,b_color,b_title FROM bookmarks WHERE b_id IN (%s)";
    /**
     * The %s sits right after the join condition with no space before it, so any filler must begin
     * with a space. The IS NOT NULL filter drops bookmarks without items.
     */
    public static String QUERY_BOOKMARKS_WITH_ITEMS =
            " SELECT * FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id " +
                    "LEFT JOIN items_info ON bi_i_id=ii_i_id%s WHERE ii_i_id IS NOT NULL " +
                    " ORDER BY b_created_date DESC ,bi_created_date DESC";

    /**
     * The four %s are, in order: an extra clause, the bookmark id, the offset and the row count.
     * In SQLite "LIMIT a, b" skips a rows and returns b, so the second page of 20 is "LIMIT 20,
     * 20".
     */
    public static String QUERY_BOOKMARK_ITEMS_PAGED =
            " SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL " +
                    " AND bi_b_id = %s ORDER BY bi_created_date DESC LIMIT %s, %s";

    /**
     * Grouping by bi_i_id returns an item once, even when it sits in several bookmarks.
     */
    public static String QUERY_BOOKMARK_ITEMS_GROUPED =
            " SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL  %s  %s " +
                    " GROUP BY bi_i_id %s  %s ";

    public static String QUERY_NOTES_PAGED =
            " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL " +
                    " ORDER BY n_updated_date DESC " +
                    " LIMIT %s, %s";

    /**
     * The three trailing %s append further clauses after the IS NOT NULL filter. Empty strings
     * leave them out.
     */
    public static String QUERY_FAVORITE_ITEMS =
            " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id WHERE ii_i_id IS NOT NULL  %s  %s  %s ";

    /**
     * QUERY_RANDOM_ITEMS and QUERY_RANDOM_ITEMS_ALTERNATE have identical text. The first %s takes
     * a filter clause and the second a limit such as "LIMIT 10".
     */
    public static String QUERY_RANDOM_ITEMS =
            " SELECT * FROM items_info %s  ORDER BY RANDOM() %s";
    public static String QUERY_RANDOM_ITEMS_ALTERNATE =
            " SELECT * FROM items_info %s  ORDER BY RANDOM() %s";

    public static String QUERY_FAVORITES_COUNT =
            "SELECT count(*) FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id %s ";
    public static String QUERY_NOTES_COUNT =
            "SELECT count(*) FROM note";

    /**
     * The %s adds optional columns, each ending in a comma. The trailing 0 keeps the list valid
     * when the slot is empty, for example "ii_lang,   0". No FROM is included, so a suffix such as
     * ITEMS_INFO_JOIN_SUFFIX must follow.
     */
    public static String QUERY_ITEMS_INFO_COLUMNS =
            "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang,  %s   0";

    public static String QUERY_HISTORY_BY_DATE =
            "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL  %s  %s " +
                    " GROUP BY hi_i_id";

    public static String QUERY_FAVORITES_PAGED =
            " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s " +
                    " LIMIT %s, %s";

    /**
     * ORDER BY %s %s takes a column and a direction such as ASC or DESC. Rows that tie are then
     * ordered by hi_created_date in the third direction, before the offset and count.
     */
    public static String QUERY_HISTORY_WITH_VIEW_COUNT_PAGED =
            " SELECT *, count(*) viewcount FROM history LEFT JOIN items_info ON hi_i_id=ii_i_id %s  WHERE ii_i_title IS NOT NULL  " +
                    "GROUP BY hi_i_id  ORDER BY %s %s, hi_created_date %s LIMIT %s , %s";
    /**
     * These raw variants group history per item with no title filter, and one of them also joins
     * the item's category row.
     */
    public static String QUERY_RAW_HISTORY_PAGED =
            " SELECT *, count(*) FROM history LEFT JOIN items_info ON hi_i_id=ii_i_id " +
                    "GROUP BY hi_i_id  LIMIT %s, %s";

    public static String QUERY_RAW_HISTORY_PAGED_WITH_CATEGORY =
            " SELECT * FROM history LEFT JOIN items_info ON hi_i_id=ii_i_id LEFT JOIN category ON ii_col_int_2=c_id " +
                    "GROUP BY hi_i_id  LIMIT %s, %s";

    public static String QUERY_HISTORY_BY_ITEM_PAGED =
            " SELECT * FROM history WHERE hi_i_id= %s LIMIT %s, %s";
    /**
     * The correlated subqueries compute, for each item, its latest view date and its view count.
     * The ORDER BY slot can therefore name last_date or viewcount. history is aliased h here.
     */
    public static String QUERY_HISTORY_WITH_LAST_DATE_PAGED =
            "SELECT *,     (        SELECT MAX(h2.hi_created_date)         FROM history h2         WHERE h2.hi_i_id = h.hi_i_id     ) AS last_date,    (        SELECT COUNT(*)        FROM history h2        WHERE h2.hi_i_id = h.hi_i_id    ) AS viewcount FROM history h LEFT JOIN items_info i ON h.hi_i_id = ii_i_id  %s WHERE ii_i_title IS NOT NULL GROUP BY hi_i_id ORDER BY %s %s LIMIT %s , %s";
    public static String QUERY_HISTORY_ITEMS =
            "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL  %s  GROUP BY hi_i_id  %s  %s ";

    public static String QUERY_BOOKMARK_BY_ID =
            "SELECT * FROM bookmarks WHERE b_id=?";

    public static String QUERY_BOOKMARK_BY_TITLE =
            "SELECT * FROM bookmarks WHERE b_title=?";

    /**
     * Left joins keep items that have no body or edit row, with those columns NULL. The %s goes
     * before WHERE and the item id is bound to ?.
     */
    public static String QUERY_ITEM_WITH_EDIT = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id " +
            "LEFT JOIN edit ON ii_i_id=e_i_id %s  WHERE ii_i_id=?";

    public static String QUERY_ITEM_BY_ID = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id WHERE i_id=?";
    /**
     * These templates return one random row each, joined with the body and any edit. The %s can
     * add joins or conditions.
     */
    public static String QUERY_RANDOM_ITEM = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id%s ORDER BY RANDOM() LIMIT 1";

    public static String QUERY_RANDOM_FAVORITE = "SELECT * FROM favorite " +
            "LEFT JOIN items_info ON ii_i_id=f_i_id " +
            "LEFT JOIN items ON ii_i_id=i_id " +
            "LEFT JOIN edit ON ii_i_id=e_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY RANDOM() LIMIT 1";

    public static String QUERY_RANDOM_BOOKMARK_ITEM = "SELECT * FROM bookmark_items " +
            "LEFT JOIN items_info ON ii_i_id=bi_i_id " +
            "LEFT JOIN items ON ii_i_id=i_id " +
            "LEFT JOIN edit ON ii_i_id=e_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY RANDOM() LIMIT 1";


    /**
     * Bookmark links for an item are listed newest first, by their id.
     */
    public static String QUERY_BOOKMARKS_BY_ITEM =
            "SELECT * FROM bookmark_items LEFT JOIN bookmarks ON bookmark_items.bi_b_id=bookmarks.b_id WHERE bookmark_items.bi_i_id= ?  ORDER BY bookmark_items.bi_id DESC";

    public static String QUERY_NOTE_BY_ITEM =
            "SELECT * FROM note WHERE n_i_id=?";

    /**
     * These suffixes are FROM clauses that complete a column list such as
     * QUERY_ITEMS_INFO_COLUMNS.
     */
    public static String SEARCH_ITEMS_JOIN_SUFFIX =
            " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";

    public static String QUERY_NOTE_BY_ID =
            "SELECT * FROM note WHERE n_id=?";

    public static String QUERY_CATEGORY_BY_TITLE =
            "SELECT * FROM category WHERE c_title=?";

    public static String QUERY_ITEMS_COUNT =
            "SELECT count(*) FROM items";
    /**
     * This counts only rows in that language whose ii_added is NULL. A value of 0 in ii_added
     * excludes the row too.
     */
    public static String QUERY_ITEMS_COUNT_BY_LANGUAGE =
            "SELECT count(*) FROM items_info WHERE ii_lang=? AND ii_added IS NULL";
    public static String QUERY_MAX_SEARCH_ITEM_ID =
            "SELECT MAX(search_i_id) FROM search_items";
    /**
     * Title matching is exact, and several ids can match one title.
     */
    public static String QUERY_ITEM_IDS_BY_TITLE = "SELECT ii_i_id FROM items_info WHERE ii_i_title = ?";
    public static String QUERY_ITEM_IDS_BY_TITLE_AND_CATEGORY = "SELECT ii_i_id FROM items_info WHERE ii_i_title = ? AND ii_col_int_2 = ?";
    public static String QUERY_EDIT_BY_ITEM = "select * from edit where e_i_id = ?";
    public static String QUERY_CATEGORY_ID_BY_SEARCH_TITLE = "SELECT c_id FROM category WHERE c_s_title = ?";
    public static String QUERY_BOOKMARK_ITEM = "SELECT * FROM bookmark_items WHERE bi_b_id = ? AND bi_i_id = ?";
    public static String QUERY_FAVORITE_BY_ITEM = "SELECT * FROM favorite WHERE f_i_id = ?";
    public static String ITEMS_INFO_JOIN_SUFFIX = " FROM items_info";
    /**
     * The first two %s take the same search text. For "ab" the match is LIKE 'ab%' OR LIKE '%
     * ab%', which finds titles beginning with "ab" or having a later word that begins with it. The
     * constants 12 and 1 bring the list to 14 columns, so the query put in the last %s for UNION
     * ALL must also return 14 columns.
     */
    public static String QUERY_CATEGORY_SEARCH =
            "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM category WHERE c_s_title LIKE '%s%%' OR c_s_title LIKE '%% %s%%' UNION ALL %s";
    /**
     * As in QUERY_ITEMS_INFO_COLUMNS, the two %s before the trailing 0 add optional columns and must
     * each end in a comma.
     */
    public static String QUERY_ITEMS_BY_IDS =
            "SELECT ii_i_id,ii_i_title,ii_lang,ii_col_int_2,ii_edited,ii_added,ii_note,i_body,e_i_id,e_desc,ii_i_id,%s%s0" +
                    " FROM items_info %s LEFT JOIN edit ON e_i_id = ii_i_id LEFT JOIN items ON i_id = ii_i_id%s WHERE ii_i_id IN (%s) ORDER BY ii_i_id";
    /**
     * The %s is inserted without quotes, so the filler must carry its own quoting as a MATCH
     * operand.
     */
    public static String QUERY_FULL_TEXT_SEARCH =
            "SELECT search_i_id, i_title, ii_i_title FROM search_items LEFT JOIN items_info ON ii_i_id = search_i_id WHERE i_title MATCH %s ";
    /**
     * The item id is inlined, and the colors come oldest link first.
     */
    public static String QUERY_BOOKMARK_COLORS_BY_ITEM =
            "SELECT b_id,b_color FROM bookmark_items LEFT JOIN bookmarks ON b_id=bi_b_id WHERE bi_i_id =%s ORDER BY bi_created_date ASC";
    /**
     * count(bi_id) gives 0 for a bookmark without items, because the left join leaves bi_id NULL.
     * Such bookmarks sort by their own b_created_date through date_for_order.
     */
    public static String QUERY_BOOKMARKS_WITH_COUNTS_PAGED =
            "SELECT *, count(bi_id) itemsCount, CASE WHEN bi_created_date IS NULL THEN b_created_date ELSE bi_created_date END AS date_for_order " +
                    " FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id GROUP BY b_id ORDER BY date_for_order DESC LIMIT %s, %s";
    public static String QUERY_HISTORY_BY_ITEM = "SELECT * FROM history WHERE hi_i_id= ? ORDER BY hi_created_date " + DESC;
}
