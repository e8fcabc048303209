-- Built-in database at schema version 18 (DBUtil.checkUpdates then runs no migration).
-- sdata.text = Base64(AES-256-CBC/PKCS7(UTF-8 text, key "PLACEHOLDER_KEY_32_BYTES_LONG___", IV 16 zero bytes)),
-- as DBUtil.encrypt makes it; the plain text follows each row as a comment.
-- sdata columns: id, c_id, x, y, horizontal, hx, hy, word, word_open, text, ix, iy, ic, ir, iname, hw, hh.
-- sword.type: 0 scanword, 1 American, 2 keyword, 3 crossword. Ids below 10 are built in.
CREATE TABLE sword (
  id INTEGER PRIMARY KEY NOT NULL,
  w INTEGER, h INTEGER,
  clr_empty INTEGER, clr_header INTEGER, clr_selected INTEGER, clr_header_selected INTEGER,
  name VARCHAR(256), author VARCHAR(256), path VARCHAR(256),
  "update" NUMERIC, complete TINYINT,
  ax TINYINT, ay TINYINT, aw TINYINT, ah TINYINT, start_time NUMERIC,
  folder_id INT, num_votes INT, votes_val INT, rate FLOAT, type INT);
CREATE TABLE sdata (
  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  c_id INTEGER, x INTEGER, y INTEGER, horizontal INTEGER, hx INTEGER, hy INTEGER,
  word VARCHAR(64), word_open VARCHAR(64), text VARCHAR(1024),
  ix INTEGER, iy INTEGER, ic INTEGER, ir INTEGER, iname VARCHAR(256), hw INT, hh INT);
CREATE TABLE folder (
  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, parent_id INTEGER,
  name VARCHAR(256), description VARCHAR(1024), icon VARCHAR(256),
  rate FLOAT, version INT, points INT);
CREATE TABLE parameters (
  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name VARCHAR(32) NOT NULL UNIQUE,
  value_int INTEGER, value_string VARCHAR(256), value_double DOUBLE);
CREATE TABLE messages (
  id INTEGER PRIMARY KEY NOT NULL UNIQUE, text VARCHAR(1024),
  read INTEGER NOT NULL DEFAULT 0, author INTEGER, name VARCHAR(100));
CREATE TABLE postpone (
  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, blobresult VARCHAR(256) NOT NULL);
INSERT INTO parameters (name, value_int) VALUES ('version', 18);

INSERT INTO folder VALUES(1,-1,'Выпуск 1 (Пробный)','Небольшие сканворды всех четырёх видов.','',0,1,0);

-- folder columns: id, parent_id, name, description, icon, rate, version, points.
-- sword columns: id, w, h, clr_empty, clr_header, clr_selected, clr_header_selected, name, author, path,
--   update, complete, ax, ay, aw, ah, start_time, folder_id, num_votes, votes_val, rate, type.

-- 1: scanword 3x3 (built in). Rows ОН/НО, columns ОН/НО; clue cells (0,1) (0,2) (1,0) (2,0).
INSERT INTO sword VALUES(1,3,3,16777215,13163760,16773280,10535136,'Встроенный','Редакция','1',0,0,0,0,0,0,0,1,0,0,0,0);
INSERT INTO sdata VALUES(1,1,1,1,1,0,1,'ОН','','Gdc70HL4x+Es5q6ZwORph6YyFLhKKrSeaGXSKbgIVkc=',0,0,0,0,'',1,1); -- Местоимение
INSERT INTO sdata VALUES(2,1,1,2,1,0,2,'НО','','SeqKMhR44f438xzzwTogLQ==',0,0,0,0,'',1,1); -- Однако
INSERT INTO sdata VALUES(3,1,1,1,0,1,0,'ОН','','hbmoDYePE1U+Qv1yBhTrWQ==',0,0,0,0,'',1,1); -- Не она
INSERT INTO sdata VALUES(4,1,2,1,0,2,0,'НО','','VekAqzTd2XaMBR6GK9VlHQ==',0,0,0,0,'',1,1); -- Союз

-- 101: scanword 3x3. Rows ЯД/ДА, columns ЯД/ДА; clue cells (0,1) (0,2) (1,0) (2,0).
INSERT INTO sword VALUES(101,3,3,16777215,13163760,16773280,10535136,'Сканворд','Редакция','1',0,0,0,0,0,0,0,1,0,0,0,0);
INSERT INTO sdata VALUES(1011,101,1,1,1,0,1,'ЯД','','HSFVEcU3AOghrbIym1mnnw==',0,0,0,0,'',1,1); -- Отрава
INSERT INTO sdata VALUES(1012,101,1,2,1,0,2,'ДА','','pnsebRvXgJoUzJBLSlr94Qr7x+/qQF1NfiM4zdoY9CI=',0,0,0,0,'',1,1); -- Согласие
INSERT INTO sdata VALUES(1013,101,1,1,0,1,0,'ЯД','','qd929tioXkkObdHqEKG+kQ==',0,0,0,0,'',1,1); -- Токсин
INSERT INTO sdata VALUES(1014,101,2,1,0,2,0,'ДА','','RAXcjOjnUh5nHIbKXehWJw==',0,0,0,0,'',1,1); -- Не нет

-- 102: American 3x3, the same layout; clue blocks inside the grid.
INSERT INTO sword VALUES(102,3,3,16777215,13163760,16773280,10535136,'Американский','Редакция','1',0,0,0,0,0,0,0,1,0,0,0,1);
INSERT INTO sdata VALUES(1021,102,1,1,1,0,1,'ЯД','','HSFVEcU3AOghrbIym1mnnw==',0,0,0,0,'',1,1); -- Отрава
INSERT INTO sdata VALUES(1022,102,1,2,1,0,2,'ДА','','pnsebRvXgJoUzJBLSlr94Qr7x+/qQF1NfiM4zdoY9CI=',0,0,0,0,'',1,1); -- Согласие
INSERT INTO sdata VALUES(1023,102,1,1,0,1,0,'ЯД','','qd929tioXkkObdHqEKG+kQ==',0,0,0,0,'',1,1); -- Токсин
INSERT INTO sdata VALUES(1024,102,2,1,0,2,0,'ДА','','RAXcjOjnUh5nHIbKXehWJw==',0,0,0,0,'',1,1); -- Не нет

-- 103: keyword 2x2, no clue cells. Codes Я=1, Д=2, А=3.
INSERT INTO sword VALUES(103,2,2,16777215,13163760,16773280,10535136,'Ключворд','Редакция','1',0,0,0,0,0,0,0,1,0,0,0,2);
INSERT INTO sdata VALUES(1031,103,0,0,1,-1,-1,'ЯД','','aFdJFRgwjbY1TA9gXWMKWw==',0,0,0,0,'',1,1); -- 1,2
INSERT INTO sdata VALUES(1032,103,0,1,1,-1,-1,'ДА','','Ne5i64n5hZHCmxOkOla7Pg==',0,0,0,0,'',1,1); -- 2,3
INSERT INTO sdata VALUES(1033,103,0,0,0,-1,-1,'ЯД','','aFdJFRgwjbY1TA9gXWMKWw==',0,0,0,0,'',1,1); -- 1,2
INSERT INTO sdata VALUES(1034,103,1,0,0,-1,-1,'ДА','','Ne5i64n5hZHCmxOkOla7Pg==',0,0,0,0,'',1,1); -- 2,3

-- 104: crossword 2x2, no clue cells.
INSERT INTO sword VALUES(104,2,2,16777215,13163760,16773280,10535136,'Кроссворд','Редакция','1',0,0,0,0,0,0,0,1,0,0,0,3);
INSERT INTO sdata VALUES(1041,104,0,0,1,-1,-1,'ЯД','','uuNM/8mzEMLeq9kscrrHfgMjIn9TV318T9Irw+ZCS/M=',0,0,0,0,'',1,1); -- (1) Отрава
INSERT INTO sdata VALUES(1042,104,0,1,1,-1,-1,'ДА','','SUP62Jn8cfLBfBPIXomeiytIRfMbdXxUnrAlrCsYRb8=',0,0,0,0,'',1,1); -- (3) Согласие
INSERT INTO sdata VALUES(1043,104,0,0,0,-1,-1,'ЯД','','uuNM/8mzEMLeq9kscrrHfgMjIn9TV318T9Irw+ZCS/M=',0,0,0,0,'',1,1); -- (1) Отрава
INSERT INTO sdata VALUES(1044,104,1,0,0,-1,-1,'ДА','','uZYZIiZ0mqqPgPAvnNyorcacbZcupe+2/BeA4S+mpgA=',0,0,0,0,'',1,1); -- (2) Согласие
