/*
 * Builds a random exam paper in EXAMPAPER from the DISPATCH questions of one question set. The
 * constructor takes its paper ID from the current time. CreateExamPaper then counts the set,
 * deletes rows already stored under that ID, and draws up to 100 distinct questions by random
 * position in an ordered cursor, inserting each with score 0. The database handle is supplied by
 * the caller and is not closed here.
 */
package com.dalberia.Common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Exam {
    private Context mycontext;
    private SQLiteDatabase ExamDB;
    private Cursor ExamCursor;
    private int TotalCount = 0;
    private int SubjectVersionCode = 5;  // 题库控制
    private String PaperID;
    public Exam(Context c, SQLiteDatabase db) {
        mycontext = c;
        ExamDB = db;
        Date date = new Date();
        // The ID keeps only month to second, so two papers created in the same second share an ID
        // and the later CreateExamPaper deletes the earlier rows.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        PaperID = sdf.format(date);   // 利用当前时间为试卷ID
    }

    public String GetPaperID() {
        return PaperID;
    }

    public void CreateExamPaper() {
        // Holds the positions drawn so far; its 100 slots match the cap on questions.
        int[] rgNo = new int[100];
        Boolean Retest;
        int i, x = 0;
        ExamCursor = ExamDB.rawQuery("SELECT COUNT(*) FROM DISPATCH WHERE VERSIONCODE = " + String.valueOf(SubjectVersionCode), null);
        ExamCursor.moveToFirst();
        TotalCount = ExamCursor.getInt(0);
        ExamCursor.close();
        ExamDB.execSQL("DELETE FROM EXAMPAPER WHERE PAPERID='" + PaperID + "'");
        // Ordering by QUESTIONID fixes the positions, so a drawn number No maps to cursor row
        // No-1.
        ExamCursor = ExamDB.rawQuery("SELECT QUESTIONID FROM DISPATCH WHERE VERSIONCODE = " + String.valueOf(SubjectVersionCode) + " ORDER BY QUESTIONID ASC", null);
        for (i = 1; i <= Math.min(100, TotalCount); ) {  // 题库不足100题时全部抽取
            Retest = true;
            while (Retest) {
                // No lies in 0..TotalCount; with TotalCount 250, a value in 0..9999 taken modulo
                // 251 gives 0..250, and 0 is always redrawn.
                int No = (int) (Math.random() * 10000) % (TotalCount + 1);
                // 与已抽取的题号比较，重复则重新抽取（未填位置为0，也排除了0）
                for (int k = 0; k <= x; k++) {
                    if (No == rgNo[k])
                        break;
                    // Reaching k == x means No matched none of the x earlier draws, so the
                    // question is inserted and No recorded.
                    if (k == x) {
                        ExamCursor.moveToPosition(No - 1);
                        String sAnswerID = ExamCursor.getString(0);
                        String InsertSql = "INSERT INTO EXAMPAPER(PAPERID,QUESTIONID,SCORE)VALUES('" + PaperID + "','" + sAnswerID + "',0)";
                        try {
                            ExamDB.execSQL(InsertSql);
                        } catch (Exception e) {
                            // A failed insert leaves Retest true, so the while loop draws another
                            // number.
                            break;
                        }
                        try {
                            rgNo[x] = No;
                            x = x + 1;
                        } catch (Exception e) {
                            break;
                        }
                        Retest = false;
                        break;
                    }
                }
            }
            // i counts accepted questions only, because retries stay inside the while loop.
            i = i + 1;
        }
        ExamCursor.close();
    }
}
