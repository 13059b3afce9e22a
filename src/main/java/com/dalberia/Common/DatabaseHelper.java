/*
 * Creates and upgrades the app's SQLite schema at version 13. onCreate builds the base tables and
 * then calls onUpgrade from version 0, so a fresh install and an upgrade run the same steps.
 * onUpgrade can be run again without harm: inserts that hit a UNIQUE or primary key constraint are
 * swallowed, and tables or columns are added only when CheckTable or isFieldExist reports them
 * missing. Its last step writes the AGREEPRIVATE row in SOFTWAREINFO as FALSE on every create or
 * upgrade.
 */
package com.dalberia.Common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name) {
        // Schema version 13; raising it makes SQLiteOpenHelper call onUpgrade on existing
        // databases.
        super(context, name, null, 13);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TEST", "Create DataBase");
        // DISPATCH holds the questions keyed by QUESTIONID; VERSIONCODE marks the question set a
        // row belongs to, which Exam filters on.
        db.execSQL("CREATE TABLE DISPATCH (QUESTIONID VARCHAR( 10 ) PRIMARY KEY,QUESTION TEXT,ANSWERA TEXT,ANSWERB TEXT,ANSWERC TEXT,ANSWERD TEXT,KEYANSWER VARCHAR( 10 ),PICTURE VARCHAR( 200 ),QUESTIONTYPE INT,UPDATEDATE DATETIME,QUESTIONNOTE TEXT,VERSIONCODE INT,PICTUREADDRESS VARCHAR( 200 ),ADDON TEXT);");
        db.execSQL("CREATE TABLE EXAMPAPER (PAPERID VARCHAR( 20 ),QUESTIONID VARCHAR( 10 ),SCORE INT,UNIQUE (PAPERID,QUESTIONID));");
        // The UNIQUE pair lets onUpgrade reinsert its seed rows each time without creating
        // duplicates.
        db.execSQL("CREATE TABLE SIMULOG (VERSIONCODE INT,QUESTIONTYPE INT,QUESTIONID VARCHAR( 10 ),UNIQUE (VERSIONCODE,QUESTIONTYPE));");
        db.execSQL("CREATE TABLE ERRORQUESTION (QUESTIONID VARCHAR( 10 ));");
        db.execSQL("CREATE TABLE FAVORATE (QUESTIONID VARCHAR( 10 ));");
        //其余的表由升级步骤创建
        onUpgrade(db, 0, 13);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("TEST", "DataBase Update");
        String InsertSQL = null;
        //插入失败时忽略，继续执行
        int[] SimuLibSet = {3, 4, 5, 10};
        for (int j = 1; j < 21; j++) {
            for (int i = 0; i < SimuLibSet.length; i++) {
                InsertSQL = "INSERT INTO SIMULOG(VERSIONCODE,QUESTIONTYPE,QUESTIONID)VALUES(" + String.valueOf(SimuLibSet[i]) + "," + String.valueOf(j) + ",'0')";
                try {
                    db.execSQL(InsertSQL);
                } catch (Exception e) {
                }
            }
        }
        try{
            // Four fixed seed rows follow, each wrapped on its own so a duplicate does not stop
            // the others.
            db.execSQL("INSERT INTO SIMULOG(VERSIONCODE,QUESTIONTYPE,QUESTIONID)VALUES(99,99,'0')");
        }
        catch (Exception e){}
        try{
            db.execSQL("INSERT INTO SIMULOG(VERSIONCODE,QUESTIONTYPE,QUESTIONID)VALUES(100,100,'0')");
        }
        catch (Exception e){}
        try{
            db.execSQL("INSERT INTO SIMULOG(VERSIONCODE,QUESTIONTYPE,QUESTIONID)VALUES(101,101,'16px')");
        }
        catch (Exception e){}
        try{
            db.execSQL("INSERT INTO SIMULOG(VERSIONCODE,QUESTIONTYPE,QUESTIONID)VALUES(0,0,'3')");
        }
        catch (Exception e){}
        // Counts ERRORSTATICS entries in sqlite_master; the migration of the old ERRORQUESTION
        // data below runs only when that table is absent.
        String SqlCheck = "SELECT COUNT(*) AS MYCOUNT FROM SQLITE_MASTER WHERE TYPE = 'table' and name = 'ERRORSTATICS';";
        Cursor CheckSpider = db.rawQuery(SqlCheck, null);
        CheckSpider.moveToFirst();
        int iExist = CheckSpider.getInt(CheckSpider.getColumnIndex("MYCOUNT"));
        CheckSpider.close();
        if (iExist == 0) {
            String sql = "CREATE TABLE ERRORSTATICS(QUESTIONID varchar(10) PRIMARY KEY,FREQUENCY int,ANSWERCORRECT int);";
            db.execSQL(sql);
            String SqlCheck1 = "SELECT QUESTIONID FROM ERRORQUESTION";
            Cursor CheckSpider1 = db.rawQuery(SqlCheck1, null);
            CheckSpider1.moveToFirst();
            int NewExist = CheckSpider1.getCount();
            for (int i = 0; i < NewExist; i++) {
                // Each ERRORQUESTION row inserts a counter at 0 and then increments it, so a
                // question listed n times ends with FREQUENCY n: the first insert succeeds, later
                // ones fail on the primary key, and only their UPDATE applies.
                String InsertSql = "INSERT INTO ERRORSTATICS(QUESTIONID,FREQUENCY,ANSWERCORRECT) VALUES ('" + CheckSpider1.getString(CheckSpider1.getColumnIndex("QUESTIONID")) + "',0,0)";
                try{
                    db.execSQL(InsertSql);
                }
                catch (Exception e){}
                InsertSql = "UPDATE ERRORSTATICS SET FREQUENCY = FREQUENCY + 1 WHERE QUESTIONID = '" + CheckSpider1.getString(CheckSpider1.getColumnIndex("QUESTIONID")) + "'";
                try{
                    db.execSQL(InsertSql);
                }
                catch (Exception e){}
                CheckSpider1.moveToNext();
            }
            CheckSpider1.close();
            //删除原错题表
            try {
                db.execSQL("DROP TABLE ERRORQUESTION");
            } catch (Exception E) {
            }
            ;
            // Each drop is wrapped separately so a missing view does not stop the later steps.
            try {
                db.execSQL("DROP VIEW ERRORORDER");
            } catch (Exception E) {
            }
            ;
            try {
                db.execSQL("DROP VIEW ERRORVIEW");
            } catch (Exception E) {
            }
            ;
            //生成新的视图
            try {
                // ERRORVIEW joins each counter row to its question; the LEFT JOIN keeps counters
                // whose question is not in DISPATCH.
                db.execSQL("CREATE VIEW ERRORVIEW AS SELECT * FROM ERRORSTATICS t LEFT JOIN DISPATCH s ON t.QUESTIONID = s.QUESTIONID");
            } catch (Exception E) {
            }
            ;
        }
        // isFieldExist makes this ALTER run only while the column is absent, so repeated upgrades
        // do not add it twice.
        if(!isFieldExist(db,"EXAMPAPER","FAVORATE")) {
            try {
                String sqlPractice = "ALTER TABLE EXAMPAPER ADD COLUMN FAVORATE VARCHAR(5);";
                db.execSQL(sqlPractice);
            }
            catch (Exception e){}
        }
        //创建练习表
        if(!CheckTable(db,"PRACTICE")) {
            try {
                // Runs only when CheckTable finds no PRACTICE table; a creation failure is
                // ignored.
                String sqlPractice = "CREATE TABLE PRACTICE (PRACTICEID VARCHAR( 30 )   PRIMARY KEY,QUESTION TEXT,    ANSWER TEXT,PICTURE VARCHAR( 200 ),NOTE TEXT,KNOWLEDGEPOINT VARCHAR( 200 ),CHAPTER VARCHAR( 40 ),    SUPPLIERNAME VARCHAR( 20 ),UPDATETIME DATETIME,SUPPLIERIMEI VARCHAR( 100 ),BOLOPEN BOOLEAN,USERNOTE TEXT );";
                db.execSQL(sqlPractice);
                Log.i("TEST", "AAAAAAAAAAAAAAAA");
            } catch (Exception e) {
            }
        }
        //检测是否有软件信息表，没有则创建
        if(!CheckTable(db,"SOFTWAREINFO")) {
            try {
                String sqlCreDB = "CREATE TABLE SOFTWAREINFO (KEYFIELD VARCHAR(100) PRIMARY KEY,KEYCONTENT VARCHAR(300),UPDATETIME DATETIME);";
                db.execSQL(sqlCreDB);
                Log.i("TEST", "CREATE TABLE SOFTWAREINFO SUCCESS!");
            } catch (Exception e) {
            }
        }
        //新增用户使用软件条款
        try {
            // When the row already exists the insert fails on the KEYFIELD primary key and the
            // catch runs an UPDATE instead, so the flag ends up 'FALSE' either way; the UPDATE is
            // not wrapped, so its own failure propagates to the caller.
            db.execSQL("INSERT INTO SOFTWAREINFO(KEYFIELD,KEYCONTENT,UPDATETIME)VALUES('AGREEPRIVATE','FALSE','2021-11-26');");
        } catch (Exception e) {
            db.execSQL("UPDATE SOFTWAREINFO SET KEYCONTENT ='FALSE', UPDATETIME = '2021-11-26' WHERE KEYFIELD= 'AGREEPRIVATE';");
        }
    }
    //检测表是否存在
    private boolean CheckTable(SQLiteDatabase db,String Table) {
        int iExist;
        // Counts table entries in sqlite_master with this exact name; a count above zero returns
        // true, and a null cursor returns false.
        String SqlCheck = "select count(*) as myCount from sqlite_master where type='table' and name = '" + Table + "'";
        Cursor CheckSpider = db.rawQuery(SqlCheck, null);
        if (CheckSpider == null)
            return false;
        CheckSpider.moveToFirst();
        iExist = CheckSpider.getInt(CheckSpider.getColumnIndex("myCount"));
        CheckSpider.close();
        if (iExist > 0)
            return true;
        else
            return false;
    }
    //检测字段是否存在
    private boolean isFieldExist(SQLiteDatabase db,String tableName, String fieldName) {
        boolean isExist = false;
        // Reads the table's CREATE statement and reports true when fieldName appears anywhere in
        // its text, a plain substring test; a missing table gives null SQL and false.
        String findSql = String.format("select sql from sqlite_master where type = 'table' and name = '%s'", tableName);
        String tableSql = null;
        Cursor cursor = db.rawQuery(findSql, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst())
                    tableSql = cursor.getString(cursor.getColumnIndex("sql"));
            }
        } catch (Throwable e) {
            // Closes the cursor on any error before rethrowing, so a failed read does not leave it
            // open.
            if (null != cursor)   cursor.close();
            throw e;
        }
        if (null != cursor)  cursor.close();
        if (null != tableSql)
            if (tableSql.contains(fieldName))
                isExist = true;
        return isExist;
    }
}
