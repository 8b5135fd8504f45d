-- Source of the dictionary database that DatabaseHelper copies from assets/database.db.
-- The build runs this script through Python's sqlite3 module to make that file.
--
-- Dictionary rows: items_info (title, flags, search key), items (article body) and search_items
-- (full-text search title). Their bodies are plain UTF-8 DSL markup, not compressed.
-- Search keys use the marker ǂ (Configuration's special characters):
--   items_info.ii_col_text_1  = marker + cleared title            e.g. 'ǂcat'
--   search_items.i_title      = marker + each character and a space + marker
--                               e.g. 'ǂc a t ǂ'
-- User tables ship empty. An upgrade copies them into the new file with INSERT ... SELECT *, so
-- their column order must not change between versions.

CREATE TABLE items_info (
    ii_i_id INTEGER PRIMARY KEY,
    ii_i_title TEXT,
    ii_lang INTEGER,
    ii_fav INTEGER,
    ii_bm INTEGER,
    ii_bm_color INTEGER,
    ii_note INTEGER,
    ii_edited INTEGER,
    ii_added INTEGER,
    ii_col_text_1 TEXT,
    ii_col_int_2 INTEGER
);

CREATE TABLE items (
    i_id INTEGER PRIMARY KEY,
    i_body BLOB
);

CREATE VIRTUAL TABLE search_items USING fts3(search_i_id, i_title);

CREATE TABLE category (
    c_id INTEGER PRIMARY KEY,
    c_p_id INTEGER,
    c_title TEXT,
    c_s_title TEXT,
    c_icon INTEGER,
    c_i_count INTEGER,
    c_f_count INTEGER,
    c_index_1 INTEGER,
    c_index_2 INTEGER,
    c_is_new INTEGER,
    c_is_updated INTEGER,
    c_col_3 INTEGER
);

-- Maps the item ids of the previous version to this one's; an upgrade keeps only the user rows
-- whose item id is listed here.
CREATE TABLE ids_convettor (
    oldid INTEGER PRIMARY KEY,
    newid INTEGER
);

-- User tables. Dates are Unix seconds; a row added without one gets the current time.
CREATE TABLE items_from_user (
    iu_id INTEGER PRIMARY KEY,
    iu_i_id INTEGER,
    iu_title TEXT,
    iu_s_title TEXT,
    iu_lang INTEGER,
    iu_body BLOB
);

CREATE TABLE favorite (
    f_id INTEGER PRIMARY KEY,
    f_i_id INTEGER,
    f_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE bookmarks (
    b_id INTEGER PRIMARY KEY,
    b_title TEXT,
    b_color INTEGER,
    b_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    b_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE bookmark_items (
    bi_id INTEGER PRIMARY KEY,
    bi_b_id INTEGER,
    bi_i_id INTEGER,
    bi_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE history (
    hi_id INTEGER PRIMARY KEY,
    hi_i_id INTEGER,
    hi_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE note (
    n_id INTEGER PRIMARY KEY,
    n_i_id INTEGER,
    n_note TEXT,
    n_position INTEGER,
    n_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    n_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

-- One edit per item: addEditedItem expects a second insert for the same item to fail.
CREATE TABLE edit (
    e_id INTEGER PRIMARY KEY,
    e_i_id INTEGER UNIQUE,
    e_desc BLOB,
    e_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

-- A word the user adds goes into items_from_user only; it becomes a dictionary row here.
-- iu_s_title is the search key of the search mode in use, so it fills both search columns.
CREATE TRIGGER items_from_user_insert AFTER INSERT ON items_from_user
BEGIN
    INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_added, ii_col_text_1)
        VALUES (NEW.iu_i_id, NEW.iu_title, NEW.iu_lang, 1, NEW.iu_s_title);
    INSERT INTO items (i_id, i_body) VALUES (NEW.iu_i_id, NEW.iu_body);
    INSERT INTO search_items (docid, search_i_id, i_title) VALUES (NEW.iu_i_id, NEW.iu_i_id, NEW.iu_s_title);
    INSERT OR REPLACE INTO ids_convettor (oldid, newid) VALUES (NEW.iu_i_id, NEW.iu_i_id);
END;

-- Removing a word (removeAddedItem deletes its items_info row) removes the rest of it, so that
-- neither its search row nor its user rows outlive it, and an upgrade does not bring it back.
CREATE TRIGGER items_info_delete AFTER DELETE ON items_info
BEGIN
    DELETE FROM items_from_user WHERE iu_i_id = OLD.ii_i_id;
    DELETE FROM items WHERE i_id = OLD.ii_i_id;
    DELETE FROM search_items WHERE docid = OLD.ii_i_id;
    DELETE FROM ids_convettor WHERE oldid = OLD.ii_i_id;
    DELETE FROM favorite WHERE f_i_id = OLD.ii_i_id;
    DELETE FROM history WHERE hi_i_id = OLD.ii_i_id;
    DELETE FROM note WHERE n_i_id = OLD.ii_i_id;
    DELETE FROM edit WHERE e_i_id = OLD.ii_i_id;
    DELETE FROM bookmark_items WHERE bi_i_id = OLD.ii_i_id;
END;

-- The flags of items_info follow the user tables.
CREATE TRIGGER favorite_insert AFTER INSERT ON favorite
BEGIN
    UPDATE items_info SET ii_fav = 1 WHERE ii_i_id = NEW.f_i_id;
END;

CREATE TRIGGER favorite_delete AFTER DELETE ON favorite
BEGIN
    UPDATE items_info SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = OLD.f_i_id)
        WHERE ii_i_id = OLD.f_i_id;
END;

CREATE TRIGGER note_insert AFTER INSERT ON note
BEGIN
    UPDATE items_info SET ii_note = 1 WHERE ii_i_id = NEW.n_i_id;
END;

CREATE TRIGGER note_delete AFTER DELETE ON note
BEGIN
    UPDATE items_info SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = OLD.n_i_id)
        WHERE ii_i_id = OLD.n_i_id;
END;

CREATE TRIGGER edit_insert AFTER INSERT ON edit
BEGIN
    UPDATE items_info SET ii_edited = 1 WHERE ii_i_id = NEW.e_i_id;
END;

CREATE TRIGGER edit_delete AFTER DELETE ON edit
BEGIN
    UPDATE items_info SET ii_edited = 0 WHERE ii_i_id = OLD.e_i_id;
END;

CREATE TRIGGER bookmark_items_insert AFTER INSERT ON bookmark_items
BEGIN
    UPDATE items_info SET ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = NEW.bi_i_id)
        WHERE ii_i_id = NEW.bi_i_id;
END;

CREATE TRIGGER bookmark_items_delete AFTER DELETE ON bookmark_items
BEGIN
    UPDATE items_info SET ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = OLD.bi_i_id)
        WHERE ii_i_id = OLD.bi_i_id;
END;

-- Sample entries. Bodies are Lingvo DSL markup.
INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_text_1) VALUES
    (1, 'apple', 0, 'ǂapple'),
    (2, 'book', 0, 'ǂbook'),
    (3, 'cat', 0, 'ǂcat'),
    (4, 'house', 0, 'ǂhouse'),
    (5, 'read', 0, 'ǂread'),
    (6, 'tree', 0, 'ǂtree'),
    (7, 'water', 0, 'ǂwater');

INSERT INTO search_items (docid, search_i_id, i_title) VALUES
    (1, 1, 'ǂa p p l e ǂ'),
    (2, 2, 'ǂb o o k ǂ'),
    (3, 3, 'ǂc a t ǂ'),
    (4, 4, 'ǂh o u s e ǂ'),
    (5, 5, 'ǂr e a d ǂ'),
    (6, 6, 'ǂt r e e ǂ'),
    (7, 7, 'ǂw a t e r ǂ');

INSERT INTO ids_convettor (oldid, newid) VALUES (1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (7, 7);

INSERT INTO items (i_id, i_body) VALUES
    (1, CAST('[m1][b]apple[/b] [t]ˈæp(ə)l[/t] [p]n.[/p][/m]
[m1]1. [trn]the round fruit of a tree of the rose family, with red, yellow or green skin[/trn][/m]
[m2][ex][i]She ate an apple after lunch.[/i][/ex][/m]
[m1]2. [trn]the tree that bears this fruit[/trn] [com](also [b]apple tree[/b])[/com][/m]
[m1][c gray]See also:[/c] [ref]tree[/ref][/m]' AS BLOB)),
    (2, CAST('[m1][b]book[/b] [t]bʊk[/t][/m]
[m1][b]I[/b] [p]n.[/p][/m]
[m2]1. [trn]a written work printed on pages fastened together inside a cover[/trn][/m]
[m3][ex][i]a book about cats[/i][/ex][/m]
[m2]2. [trn]a set of tickets or stamps bound together[/trn][/m]
[m1][b]II[/b] [p]v.[/p][/m]
[m2][trn]to arrange to have a seat or a room at a later time[/trn][/m]
[m3][ex][i]We booked a table for two.[/i][/ex][/m]
[m1][c gray]See also:[/c] [ref]read[/ref][/m]' AS BLOB)),
    (3, CAST('[m1][b]cat[/b] [t]kæt[/t] [p]n.[/p][/m]
[m1]1. [trn]a small animal with soft fur, kept as a pet or for catching mice[/trn][/m]
[m2][ex][i]The cat slept in the sun.[/i][/ex][/m]
[m1]2. [trn]a wild animal of the same family, such as a lion or a tiger[/trn][/m]
[m1][*][com]Idiom:[/com] [i]to let the cat out of the bag[/i] — [trn]to tell a secret by mistake[/trn][/*][/m]' AS BLOB)),
    (4, CAST('[m1][b]house[/b] [t]haʊs[/t] [p]n.[/p] [c gray](pl. houses)[/c][/m]
[m1]1. [trn]a building for people to live in[/trn][/m]
[m2][ex][i]They live in a small house by the river.[/i][/ex][/m]
[m1]2. [trn]the people living in such a building[/trn][/m]
[m1][c gray]See also:[/c] [ref]book[/ref][/m]' AS BLOB)),
    (5, CAST('[m1][b]read[/b] [t]riːd[/t] [p]v.[/p] [c gray](read, read)[/c][/m]
[m1]1. [trn]to look at written words and understand them[/trn][/m]
[m2][ex][i]He reads a book every week.[/i][/ex][/m]
[m1]2. [trn]to say written words aloud[/trn][/m]
[m2][ex][i]Read the poem to the class.[/i][/ex][/m]
[m1][c gray]See also:[/c] [ref]book[/ref][/m]' AS BLOB)),
    (6, CAST('[m1][b]tree[/b] [t]triː[/t] [p]n.[/p][/m]
[m1][trn]a tall plant with a wooden trunk and branches[/trn][/m]
[m2][ex][i]an [ref]apple[/ref] tree[/i][/ex][/m]
[m2][ex][i]We sat in the shade of a tree.[/i][/ex][/m]' AS BLOB)),
    (7, CAST('[m1][b]water[/b] [t]ˈwɔːtə[/t][/m]
[m1][b]I[/b] [p]n.[/p][/m]
[m2][trn]the clear liquid that falls as rain and fills rivers and seas[/trn][/m]
[m3][ex][i]a glass of water[/i][/ex][/m]
[m1][b]II[/b] [p]v.[/p][/m]
[m2][trn]to pour water on plants[/trn][/m]
[m3][ex][i]Water the [ref]tree[/ref] every evening.[/i][/ex][/m]' AS BLOB));

PRAGMA user_version = 2;
