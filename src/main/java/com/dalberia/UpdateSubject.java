/*
 * Keeps the local SQLite question bank in dispatchexam.db in step with a remote server, for the
 * DISPATCH question table and the PRACTICE table. Each remote request is an encrypted SQL string
 * handed, together with a target Handler, to MD5Key.SetParam, then run on a new thread through
 * MD5Key.myrunnable; that Handler then handles what 0 as failure or what 1 with an XML reply. For
 * questions, a count query sizes the job, batches of CountPerTime rows are fetched one after
 * another, and each batch is shown in a dialog and written by a background Runnable that posts
 * what 10 to ask for the next batch. After the last batch, SynchroSubject deletes the ids the
 * server reports as gone. Practice rows follow the same dialog-and-Runnable pattern in a single
 * request, and MaxDate, MaxID, CurrentPos and GetTimes carry progress between steps until
 * CheckSubjectUpdate(String) resets them.
 */
package com.dalberia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import com.dalberia.Common.DatabaseHelper;
import com.dalberia.Common.MD5Key;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UpdateSubject
{
	private Context myContext;
	/**
	 * Rows of the current question batch, replaced by ShowDialog and read by UpdateRunnable on its
	 * worker thread; the progress dialog's maximum is its size.
	 */
	private List<UpdateSubjectInfo> mySubjectInfoList;
	private PULLUpdateSubjectInfoParser parser;
	/**
	 * Practice rows from the last reply, set by ShowPracticeDialog and read by
	 * UpdatePracticeRunnable.
	 */
	private List<PracticeInfo> myPracticeInfoList;
	private PULLPracticeInfoParser myParser;
	/**
	 * Progress dialog shared by the question and practice flows; the Runnables advance it from
	 * their worker threads and the what 10 cases dismiss it.
	 */
	private ProgressDialog myPD;
	private AlertDialog myDialog;
	/**
	 * False from the constructor and changed only by CheckSubjectUpdate(String, Boolean); it gates
	 * only the toast shown when the count is zero, and keeps its last value for later checks.
	 */
	private Boolean BolDisplayMsg;
	private int TotalUpdateCount;//总共需要更新的个数
	private int CurrentPos;// 当前更新的分组
	private int GetTimes;//需要获取更新的次数
	private int CountPerTime;//每次最多获取的更新数
	/**
	 * UPDATEDATE of the newest question already stored, as text in the form produced by
	 * CONVERT(VARCHAR(19), ..., 120); every question query asks for rows after it.
	 */
	private String MaxDate;
	private String MaxID;//已获取的最后一题，同一更新时间内按题号续取
	/**
	 * Lower bound for the practice query, filled by GetPracticeMaxDate.
	 */
	private String MaxPracitceDate;
	/**
	 * Cursor field reused by both max-date readers, each of which closes it after one read.
	 */
	private Cursor CheckCursor;
	private DatabaseHelper myCheckdb;
    /**
     * Writable handle opened once in the constructor and used by both Runnables on their threads
     * and by HandlerSynchroSubject on the handler's thread.
     */
    private SQLiteDatabase Checkdb;
	
	/**
	 * Handlers built with the no-argument constructor bind to the Looper of the thread that
	 * creates this object, so it has to be created on a Looper thread such as the UI thread, where
	 * the Toasts and dialogs below are shown. This one receives each question batch, and it
	 * decrypts msg.obj before the switch for every what value; if decryption throws, the trace is
	 * printed and SubjectInfo stays empty, and only case 1 reads it.
	 */
	private Handler HandlerUpdateSubject = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			String SubjectInfo = "";
			try
			{
				SubjectInfo = MD5Key.decryptDES(msg.obj.toString());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			switch (msg.what)
			{
			// A failed request only shows a toast; nothing further is requested, so the batch
			// chain stops here.
			case 0:
				// 调用过程产生失败。
				Toast.makeText(myContext, "Get subject update Info ERROR!!!",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:

				// An empty result arrives as <DATASET></DATASET>; then no dialog is shown and no
				// further batch is requested.
				if(!SubjectInfo.contains("<DATASET></DATASET>"))
					ShowDialog(SubjectInfo,myContext);

				break;
			// Posted by UpdateRunnable once a batch is written. With TotalUpdateCount 1200 and
			// CountPerTime 500, GetTimes is 2, so CurrentPos goes 0 to 1 and 1 to 2 with a new
			// fetch each time, and after the third batch 3 > 2 ends the run and starts
			// SynchroSubject.
			case 10:
				myPD.dismiss();
				CurrentPos++;
				if(CurrentPos>GetTimes)
				{
					Toast.makeText(myContext, R.string.UpdateComplete, Toast.LENGTH_SHORT).show();
					SynchroSubject();
				}
				else
				{
					// Continues after the last stored row: rows with a later UPDATEDATE, or the
					// same UPDATEDATE and a larger QUESTIONID, matching the ORDER BY, so a batch
					// boundary falling inside one timestamp neither repeats nor skips rows.
					MD5Key.SetParam(MD5Key
							.encryptDES(
									"SELECT TOP "+String.valueOf(CountPerTime)+" QUESTIONID,QUESTION,ANSWERA,ANSWERB,ANSWERC,ANSWERD,KEYANSWER,PICTURE,QUESTIONTYPE,CONVERT(VARCHAR(19),UPDATEDATE,120) AS UPDATEDATE,QUESTIONNOTE,VERSIONCODE,PICTUREADDRESS,ADDON FROM DISPATCH WHERE UPDATEDATE > '"+MaxDate+"' OR (UPDATEDATE = '"+MaxDate+"' AND QUESTIONID > '"+MD5Key.escapeSql(MaxID)+"') ORDER BY UPDATEDATE ASC,QUESTIONID ASC"), "GetData_", MD5Key
							.encryptDES("TEST"),
							MD5Key.encryptDES("TEST"), MD5Key
									.encryptDES(MainActivity.myApp
											.getIMEINumber()),
							HandlerUpdateSubject);
					new Thread(MD5Key.myrunnable).start();
				}
				break;
			}
		}
	};
	/**
	 * Handles the count reply from CheckSubjectUpdate(String); unlike HandlerUpdateSubject it
	 * reads msg.obj as plain text without decrypting it.
	 */
	private Handler HandlerUpdateSubjectCount = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			String MyXmlData;
			switch (msg.what)
			{
			case 0:
				Toast.makeText(myContext, "Get subject update Info ERROR!!!",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (!msg.obj.toString().contains("<DATASET></DATASET>"))
				{
					int MyPos;
					MyXmlData=msg.obj.toString();
					// "<MYCOUNT>" is 9 characters, so MyPos+9 is the first digit; a reply
					// containing <MYCOUNT>1200</MYCOUNT> gives strCount "1200", and non-numeric
					// text makes parseInt throw NumberFormatException.
					MyPos=MyXmlData.indexOf("<MYCOUNT>");
					String strCount=MyXmlData.substring(MyPos+9, MyXmlData.indexOf("</MYCOUNT>"));
					TotalUpdateCount=Integer.parseInt(strCount);
					// With nothing new, the deletion sync still runs, and the up-to-date toast
					// appears only when BolDisplayMsg is true.
					if(TotalUpdateCount==0) 
					{
						if(BolDisplayMsg)
							Toast.makeText(myContext, "你的题库已经是最新版本，无需更新！", Toast.LENGTH_LONG).show();
						SynchroSubject();
						return;
					}
					CurrentPos=0;
					// GetTimes is the zero-based index of the last batch, one less than the batch
					// count: 1000 rows give 1000/500-1 = 1 (two batches), 1200 rows give 1200/500
					// = 2 (three batches).
					if(TotalUpdateCount%CountPerTime==0)
					{
						GetTimes=(TotalUpdateCount/CountPerTime)-1;
					}
					else
					{
						GetTimes=TotalUpdateCount/CountPerTime;
					}
							// Only the Update button starts the first fetch; dismissing the dialog
							// any other way requests nothing.
							new AlertDialog.Builder(myContext)
							.setIcon(R.drawable.dispatch)
							.setTitle("更新题库")
							.setMessage(
									"总共获取更新题目"
											+ String.valueOf(TotalUpdateCount)
											+ ",每次最多更新"+String.valueOf(CountPerTime)+"条，分"+String.valueOf(GetTimes+1)+"次完成更新！！！")
							.setPositiveButton("更新",
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											// The first batch filters on UPDATEDATE alone because
											// MaxID is still empty; later batches use the
											// tie-breaking query in HandlerUpdateSubject.
											MD5Key.SetParam(MD5Key
													.encryptDES(
															"SELECT TOP "+String.valueOf(CountPerTime)+" QUESTIONID,QUESTION,ANSWERA,ANSWERB,ANSWERC,ANSWERD,KEYANSWER,PICTURE,QUESTIONTYPE,CONVERT(VARCHAR(19),UPDATEDATE,120) AS UPDATEDATE,QUESTIONNOTE,VERSIONCODE,PICTUREADDRESS,ADDON FROM DISPATCH WHERE UPDATEDATE > '"+MaxDate+"' ORDER BY UPDATEDATE ASC,QUESTIONID ASC"), "GetData_", MD5Key
													.encryptDES("TEST"),
													MD5Key.encryptDES("TEST"),
													MD5Key.encryptDES(MainActivity.myApp
															.getIMEINumber()),
													HandlerUpdateSubject);
											new Thread(MD5Key.myrunnable).start();
										}

									}).show();
					
				}

				break;
			}
		}
	};
	/*异步线程更新题库，进度条显示*/
	private Runnable UpdateRunnable = new Runnable() 
	{
        // Runs on its own thread. Deleting any stored row with the same QUESTIONID before
        // inserting makes each row an insert-or-replace keyed by QUESTIONID, and PICTURE,
        // QUESTIONNOTE and ADDON are written as null even though the parser reads them.
        public void run() 
        {
        	String MyStr1;
            for (int i = 0; i <mySubjectInfoList.size(); i++) 
            {
            	UpdateSubjectInfo info = mySubjectInfoList.get(i);
            	Checkdb.execSQL("DELETE FROM DISPATCH WHERE QUESTIONID = ?",
            			new Object[] { String.valueOf(info.getQUESTIONID()) });
            	MyStr1="INSERT INTO DISPATCH(QUESTIONID,QUESTION,ANSWERA,ANSWERB,ANSWERC,ANSWERD,KEYANSWER,PICTURE,QUESTIONTYPE,UPDATEDATE,QUESTIONNOTE,VERSIONCODE,PICTUREADDRESS,ADDON)VALUES"
            			+ "(?,?,?,?,?,?,?,null,?,?,null,?,?,null)";
            	// The eleven values match the eleven ? markers in column order, skipping the three
            	// null columns; toColumnValue turns the text NULL into SQL NULL.
            	Object[] MyArgs = new Object[] {
            			toColumnValue(info.getQUESTIONID()),
            			toColumnValue(info.getQUESTION()),
            			toColumnValue(info.getANSWERA()),
            			toColumnValue(info.getANSWERB()),
            			toColumnValue(info.getANSWERC()),
            			toColumnValue(info.getANSWERD()),
            			toColumnValue(info.getKEYANSWER()),
            			toColumnValue(info.getQUESTIONTYPE()),
            			toColumnValue(info.getUPDATEDATE()),
            			toColumnValue(info.getVERSIONCODE()),
            			toColumnValue(info.getPICTUREADDRESS()) };
            	if(!MyStr1.isEmpty())
            	{
            		try
            		{
            			Checkdb.execSQL(MyStr1, MyArgs);
            		}
            		catch (Exception e)
            		{
            			// A failed insert is logged and the loop goes on, so that row still moves
            			// MaxDate and MaxID forward and is not requested again.
            			Log.i("TEST", "UPDATE TABLE ERROR:\r\n"+e.getMessage()+"\r\n"+MyStr1);
            		}
            		
            	}
            	// Rows arrive sorted by UPDATEDATE then QUESTIONID, so the last row written leaves
            	// MaxDate and MaxID at the newest key, which the next query starts after.
            	MaxDate=mySubjectInfoList.get(i).getUPDATEDATE();
            	MaxID=mySubjectInfoList.get(i).getQUESTIONID();
                myPD.setProgress(i+1);
            }
            // Both fields are set before this post, so when HandlerUpdateSubject handles what 10
            // on its thread, the next query already sees the new MaxDate and MaxID.
            HandlerUpdateSubject.obtainMessage(10,"as").sendToTarget();
        }
	};
	/**
	 * Maps null, and the text NULL in any letter case such as "null" or "Null", to null so textual
	 * nulls from the reply are stored as SQL NULL; any other string is returned unchanged.
	 */
	private static String toColumnValue(String value)
	{
		if (value == null)
			return null;
		// 去掉空值null,
		if (value.toUpperCase().equals("NULL"))
			return null;
		return value;
	}
	/*显示更新题库的列表信息*/	
	private void ShowDialog(String strDepartXml,Context myContext)
	{
		// If parsing throws, the list becomes null, no dialog appears and the batch chain ends;
		// the message shows the row count and the batch position, such as 2/3 for the second of
		// three batches.
		try
		{
			// Empties the previous batch before parsing; the parser then supplies a new list.
			if (mySubjectInfoList != null)
				mySubjectInfoList.clear();

			parser = new PULLUpdateSubjectInfoParser();
			mySubjectInfoList = parser.parse(new ByteArrayInputStream(strDepartXml.getBytes()));
		}
		catch (Exception e)
		{
			Log.i("TEST", e.toString());
			mySubjectInfoList = null;
		}
		if (mySubjectInfoList != null)
		{

			int numSubject = mySubjectInfoList.size();
			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
			builder.setTitle(R.string.UpdateSubjectTitle);
			builder.setCancelable(false);
			// The button gets a null listener here and a View listener after show(), because
			// getButton returns the button only once the dialog is shown; the View listener then
			// dismisses the dialog itself.
			builder.setPositiveButton(R.string.Update, null);
			builder.setMessage(myContext
					.getString(R.string.UpdateSubjectCount)
					+ String.valueOf(numSubject) + "\r\n"+String.valueOf(CurrentPos+1) + "/" +String.valueOf(GetTimes+1));
			// Later only closes the dialog; CurrentPos is not advanced and nothing is fetched
			// until a new check starts over.
			builder.setNegativeButton(R.string.Later,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			myDialog = builder.create();
			myDialog.show();
			myDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

			myDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// 用户选择了更新就会进行更新的操作
							myDialog.dismiss();
							// Sized to the batch, so setProgress(i+1) in UpdateRunnable reaches
							// the maximum on the last row.
							myPD = new ProgressDialog(v.getContext());
							myPD.setMax(mySubjectInfoList.size());
							myPD.setTitle(R.string.UpdateSubjectTitle);
							myPD.setMessage(myContext.getString(R.string.UpdateStatus) + "\r\n" + String.valueOf(CurrentPos+1) + "/" +String.valueOf(GetTimes+1));
							myPD.setCancelable(false);
							myPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// The second style call wins, leaving a horizontal bar; the style only
							// takes effect when set before show().
							myPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							myPD.setIndeterminate(false);
							myPD.show();
							//准备更新数据
							new Thread(UpdateRunnable).start();
						}
					});

		}

	}
	
	/*构造函数*/
	public UpdateSubject(Context cont)
	{
		// The database is opened for writing once here and reused by every write in this class.
		this.myContext = cont;
		BolDisplayMsg=false;
		myCheckdb=new DatabaseHelper(myContext, "dispatchexam.db");
		Checkdb=myCheckdb.getWritableDatabase();
	}

	/*检查题库更新并进行更新，更新结果是显示提示对话框*/
	public void CheckSubjectUpdate()
	{
		
		// Reads the newest local UPDATEDATE first, so the count query asks only for rows newer
		// than what is stored.
		GetMaxDate();
		CheckSubjectUpdate(MaxDate);
	}
	/*检查题库更新又能用做静默后台更新，Bol值为真则显示提示对话框*/
	public void CheckSubjectUpdate(String MaxDate,Boolean Bol)
	{
		// The flag stays at this value for later calls, including the no-argument
		// CheckSubjectUpdate().
		BolDisplayMsg=Bol;
		CheckSubjectUpdate(MaxDate);
	}
	/*检查题库更新已知最大更新时间*/
	public void CheckSubjectUpdate(String MiniDate)
	{
		// Resets the batch state so each check starts at batch 0 with an empty MaxID, at 500 rows
		// per request.
		TotalUpdateCount=0;
		CurrentPos=0;
		GetTimes=0;
		MaxDate=MiniDate;
		MaxID="";
		CountPerTime=500;
		// 判断网络连接
		if (!MainActivity.myApp.GetNetWorkInfo(myContext))
		{
			Toast.makeText(myContext, R.string.NetWorkOff, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Asks only for the number of newer rows; HandlerUpdateSubjectCount turns it into the
		// batch plan and asks the user before any rows are fetched.
		MD5Key.SetParam(MD5Key.encryptDES(
				"SELECT COUNT(*) AS MYCOUNT FROM DISPATCH WHERE UPDATEDATE > '"+MaxDate+"'")
				, "GetData", MD5Key
				.encryptDES("TEST"), MD5Key.encryptDES("TEST"), MD5Key
				.encryptDES(MainActivity.myApp.getIMEINumber()),
				HandlerUpdateSubjectCount);
		new Thread(MD5Key.myrunnable).start();
	}
	/*获得最大更新时间*/
	private void GetMaxDate()
	{
		// MAX over an empty DISPATCH still returns one row holding null, so moveToFirst succeeds
		// and the fixed default makes the server send every row newer than that date.
		SQLiteDatabase db = myCheckdb.getReadableDatabase();
		String sql="SELECT MAX(UPDATEDATE) FROM DISPATCH";
		CheckCursor=db.rawQuery(sql, null);
		CheckCursor.moveToFirst();
		MaxDate = CheckCursor.getString(0);
		CheckCursor.close();
		if(MaxDate==null) MaxDate="2010-01-01 00:00:00";
	}
	/**
	 * One DISPATCH row read from a reply; each field holds the text of the element of the same
	 * name, or null if that element never appeared.
	 */
	private class UpdateSubjectInfo
	{
		String QUESTIONID;
		String QUESTION;
		String ANSWERA;
		String ANSWERB;
		String ANSWERC;
		String ANSWERD;
		String KEYANSWER;
		String PICTURE;
		String QUESTIONTYPE;
		String UPDATEDATE;
		String QUESTIONNOTE;
		String VERSIONCODE;
		String PICTUREADDRESS;
		String ADDON;

		public String getQUESTIONID()
		{
			return QUESTIONID;
		}

		public String getQUESTION()
		{
			return QUESTION;
		}

		public String getANSWERA()
		{
			return ANSWERA;
		}

		public String getANSWERB()
		{
			return ANSWERB;
		}

		public String getANSWERC()
		{
			return ANSWERC;
		}

		public String getANSWERD()
		{
			return ANSWERD;
		}

		public String getKEYANSWER()
		{
			return KEYANSWER;
		}

		public String getPICTURE()
		{
			return PICTURE;
		}

		public String getQUESTIONTYPE()
		{
			return QUESTIONTYPE;
		}

		public String getUPDATEDATE()
		{
			return UPDATEDATE;
		}

		public String getQUESTIONNOTE()
		{
			return QUESTIONNOTE;
		}

		public String getVERSIONCODE()
		{
			return VERSIONCODE;
		}

		public String getPICTUREADDRESS()
		{
			return PICTUREADDRESS;
		}

		public String getADDON()
		{
			return ADDON;
		}

		public void setQUESTIONID(String qUESTIONID)
		{
			QUESTIONID = qUESTIONID;
		}

		public void setQUESTION(String qUESTION)
		{
			QUESTION = qUESTION;
		}

		public void setANSWERA(String aNSWERA)
		{
			ANSWERA = aNSWERA;
		}

		public void setANSWERB(String aNSWERB)
		{
			ANSWERB = aNSWERB;
		}

		public void setANSWERC(String aNSWERC)
		{
			ANSWERC = aNSWERC;
		}

		public void setANSWERD(String aNSWERD)
		{
			ANSWERD = aNSWERD;
		}

		public void setKEYANSWER(String kEYANSWER)
		{
			KEYANSWER = kEYANSWER;
		}

		public void setPICTURE(String pICTURE)
		{
			PICTURE = pICTURE;
		}

		public void setQUESTIONTYPE(String qUESTIONTYPE)
		{
			QUESTIONTYPE = qUESTIONTYPE;
		}

		public void setUPDATEDATE(String uPDATEDATE)
		{
			UPDATEDATE = uPDATEDATE;
		}

		public void setQUESTIONNOTE(String qUESTIONNOTE)
		{
			QUESTIONNOTE = qUESTIONNOTE;
		}

		public void setVERSIONCODE(String vERSIONCODE)
		{
			VERSIONCODE = vERSIONCODE;
		}

		public void setPICTUREADDRESS(String pICTUREADDRESS)
		{
			PICTUREADDRESS = pICTUREADDRESS;
		}

		public void setADDON(String aDDON)
		{
			ADDON = aDDON;
		}
	}

	private interface SubjectInfo
	{
		public List<UpdateSubjectInfo> parse(InputStream is) throws Exception;

		public String serialize(List<UpdateSubjectInfo> persons) throws Exception;
	}

	private class PULLUpdateSubjectInfoParser implements SubjectInfo
	{

		@Override
		public List<UpdateSubjectInfo> parse(InputStream is) throws Exception
		{
			// One pass over the XML events: START_DOCUMENT creates the list, each AAAA start tag
			// begins a record, known field tags fill it, and the AAAA end tag appends it. Field
			// tags have to sit inside an AAAA element because person exists only there, and a
			// reply with no AAAA elements yields an empty list.
			List<UpdateSubjectInfo> persons = null;
			UpdateSubjectInfo person = null;
			// 由android.util.Xml创建一个XmlPullParser实例
			XmlPullParser parser = Xml.newPullParser();
			// 设置输入流 并指明编码方式 UTF-8
			parser.setInput(is, "UTF-8");
			// 产生第一个事件
			int eventType = parser.getEventType();
			// 只要不是文档结束事件
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					// 判断当前事件是否为文档开始事件
					persons = new ArrayList<UpdateSubjectInfo>(); // 初始化 persons 集合
					break;
				case XmlPullParser.START_TAG:
					// A field's value is read by stepping one event past its start tag; the loop's
					// own next() then moves on, and since only AAAA end tags are acted on,
					// consuming a field's end tag here changes nothing.
					if (parser.getName().equals("AAAA"))
					{
						person = new UpdateSubjectInfo();
					} else if (parser.getName().equals("QUESTIONID"))
					{
						// 通知解析器转到下一个元素并解析它， 返回 next 元素开始标记后的文本信息！
						eventType = parser.next();
						person.setQUESTIONID(parser.getText());

					} else if (parser.getName().equals("QUESTION"))
					{
						eventType = parser.next();
						person.setQUESTION(parser.getText());
					} else if (parser.getName().equals("ANSWERA"))
					{
						eventType = parser.next();
						person.setANSWERA(parser.getText());
					} else if (parser.getName().equals("ANSWERB"))
					{
						eventType = parser.next();
						person.setANSWERB(parser.getText());
					} else if (parser.getName().equals("ANSWERC"))
					{
						eventType = parser.next();
						person.setANSWERC(parser.getText());
					} else if (parser.getName().equals("ANSWERD"))
					{
						eventType = parser.next();
						person.setANSWERD(parser.getText());
					} else if (parser.getName().equals("KEYANSWER"))
					{
						eventType = parser.next();
						person.setKEYANSWER(parser.getText());
					} else if (parser.getName().equals("PICTURE"))
					{
						eventType = parser.next();
						person.setPICTURE(parser.getText());
					} else if (parser.getName().equals("QUESTIONTYPE"))
					{
						eventType = parser.next();
						person.setQUESTIONTYPE(parser.getText());
					} else if (parser.getName().equals("UPDATEDATE"))
					{
						eventType = parser.next();
						person.setUPDATEDATE(parser.getText());
					} else if (parser.getName().equals("QUESTIONNOTE"))
					{
						eventType = parser.next();
						person.setQUESTIONNOTE(parser.getText());
					} else if (parser.getName().equals("VERSIONCODE"))
					{
						eventType = parser.next();
						person.setVERSIONCODE(parser.getText());
					} else if (parser.getName().equals("PICTUREADDRESS"))
					{
						eventType = parser.next();
						person.setPICTUREADDRESS(parser.getText());
					} else if (parser.getName().equals("ADDON"))
					{
						eventType = parser.next();
						person.setADDON(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("AAAA"))
					{
						persons.add(person); // 并保存到集合persons中去
						person = null;
					}
					break;
				}
				// 产生下一个事件
				eventType = parser.next();
			}
			return persons;
		}

		@Override
		public String serialize(List<UpdateSubjectInfo> persons) throws Exception
		{
			return null;
		}

	}
	
	/**
	 * One PRACTICE row from a reply, with the same element-to-field mapping as UpdateSubjectInfo.
	 */
	private class PracticeInfo
	{
		String PRACTICEID;
		String QUESTION;
		String ANSWER;
		String PICTURE;
		String NOTE;
		String KNOWLEDGEPOINT;
		String CHAPTER;
		String SUPPLIERNAME;
		String UPDATETIME;
		String SUPPLIERIMEI;
		String BOLOPEN;
		String USERNOTE;
		
		public String getPRACTICEID() {
			return PRACTICEID;
		}
		public String getQUESTION() {
			return QUESTION;
		}
		public String getANSWER() {
			return ANSWER;
		}
		public String getPICTURE() {
			return PICTURE;
		}
		public String getNOTE() {
			return NOTE;
		}
		public String getKNOWLEDGEPOINT() {
			return KNOWLEDGEPOINT;
		}
		public String getCHAPTER() {
			return CHAPTER;
		}
		public String getSUPPLIERNAME() {
			return SUPPLIERNAME;
		}
		public String getUPDATETIME() {
			return UPDATETIME;
		}
		public String getSUPPLIERIMEI() {
			return SUPPLIERIMEI;
		}
		public String getBOLOPEN() {
			return BOLOPEN;
		}
		public String getUSERNOTE() {
			return USERNOTE;
		}
		public void setPRACTICEID(String pRACTICEID) {
			PRACTICEID = pRACTICEID;
		}
		public void setQUESTION(String qUESTION) {
			QUESTION = qUESTION;
		}
		public void setANSWER(String aNSWER) {
			ANSWER = aNSWER;
		}
		public void setPICTURE(String pICTURE) {
			PICTURE = pICTURE;
		}
		public void setNOTE(String nOTE) {
			NOTE = nOTE;
		}
		public void setKNOWLEDGEPOINT(String kNOWLEDGEPOINT) {
			KNOWLEDGEPOINT = kNOWLEDGEPOINT;
		}
		public void setCHAPTER(String cHAPTER) {
			CHAPTER = cHAPTER;
		}
		public void setSUPPLIERNAME(String sUPPLIERNAME) {
			SUPPLIERNAME = sUPPLIERNAME;
		}
		public void setUPDATETIME(String uPDATETIME) {
			UPDATETIME = uPDATETIME;
		}
		public void setSUPPLIERIMEI(String sUPPLIERIMEI) {
			SUPPLIERIMEI = sUPPLIERIMEI;
		}
		public void setBOLOPEN(String bOLOPEN) {
			BOLOPEN = bOLOPEN;
		}
		public void setUSERNOTE(String uSERNOTE) {
			USERNOTE = uSERNOTE;
		}
		
	}

	private interface PracticeInterfaceInfo
	{
		public List<PracticeInfo> parse(InputStream is) throws Exception;

		public String serialize(List<PracticeInfo> persons) throws Exception;
	}

	private class PULLPracticeInfoParser implements PracticeInterfaceInfo
	{

		@Override
		public List<PracticeInfo> parse(InputStream is) throws Exception
		{
			// Same event walk as the question parser, filling PRACTICEID through USERNOTE inside
			// each AAAA record.
			List<PracticeInfo> persons = null;
			PracticeInfo person = null;
			// 由android.util.Xml创建一个XmlPullParser实例
			XmlPullParser parser = Xml.newPullParser();
			// 设置输入流 并指明编码方式 UTF-8
			parser.setInput(is, "UTF-8");
			// 产生第一个事件
			int eventType = parser.getEventType();
			// 只要不是文档结束事件
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					// 判断当前事件是否为文档开始事件
					persons = new ArrayList<PracticeInfo>(); // 初始化 persons 集合
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("AAAA"))
					{
						person = new PracticeInfo();
					} else if (parser.getName().equals("PRACTICEID"))
					{
						// 通知解析器转到下一个元素并解析它， 返回 next 元素开始标记后的文本信息！
						eventType = parser.next();
						person.setPRACTICEID(parser.getText());

					} else if (parser.getName().equals("QUESTION"))
					{
						eventType = parser.next();
						person.setQUESTION(parser.getText());
					} else if (parser.getName().equals("ANSWER"))
					{
						eventType = parser.next();
						person.setANSWER(parser.getText());
					} else if (parser.getName().equals("PICTURE"))
					{
						eventType = parser.next();
						person.setPICTURE(parser.getText());
					} else if (parser.getName().equals("NOTE"))
					{
						eventType = parser.next();
						person.setNOTE(parser.getText());
					} else if (parser.getName().equals("KNOWLEDGEPOINT"))
					{
						eventType = parser.next();
						person.setKNOWLEDGEPOINT(parser.getText());
					} else if (parser.getName().equals("CHAPTER"))
					{
						eventType = parser.next();
						person.setCHAPTER(parser.getText());
					} else if (parser.getName().equals("SUPPLIERNAME"))
					{
						eventType = parser.next();
						person.setSUPPLIERNAME(parser.getText());
					} else if (parser.getName().equals("UPDATETIME"))
					{
						eventType = parser.next();
						person.setUPDATETIME(parser.getText());
					} else if (parser.getName().equals("SUPPLIERIMEI"))
					{
						eventType = parser.next();
						person.setSUPPLIERIMEI(parser.getText());
					} else if (parser.getName().equals("BOLOPEN"))
					{
						eventType = parser.next();
						person.setBOLOPEN(parser.getText());
					} else if (parser.getName().equals("USERNOTE"))
					{
						eventType = parser.next();
						person.setUSERNOTE(parser.getText());
					} 
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("AAAA"))
					{
						persons.add(person); // 并保存到集合persons中去
						person = null;
					}
					break;
				}
				// 产生下一个事件
				eventType = parser.next();
			}
			return persons;
		}

		@Override
		public String serialize(List<PracticeInfo> persons) throws Exception
		{
			return null;
		}

	}
	
	/**
	 * Handles the practice reply from CheckPracticeUpdate as plain text, and the what 10 posted by
	 * UpdatePracticeRunnable.
	 */
	private Handler HandlerUpdatePractice = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 0:
				// 调用过程产生失败。
				Toast.makeText(myContext, "Get subject update Info ERROR!!!",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (!msg.obj.toString().contains("<DATASET></DATASET>"))
				{
					// 这里检查到更新，进行更新
					ShowPracticeDialog(msg.obj.toString(),myContext);
				} else
				{ // 当前已经是最新版本
					// The up-to-date toast appears only when the context's string form contains
					// SettingAndSuggestion; other callers get no message.
					if(myContext.toString().contains("SettingAndSuggestion"))
						Toast.makeText(myContext, R.string.SubjectLatest,
							Toast.LENGTH_SHORT).show();
					
				}

				break;
			case 10:
				Toast.makeText(myContext, R.string.UpdateComplete,
						Toast.LENGTH_SHORT).show();
				myPD.dismiss();
				break;
			}
		}
	};
	/*异步线程更新练习题，进度条显示*/
	private Runnable UpdatePracticeRunnable = new Runnable() 
	{
        public void run() 
        {
        	// Runs on its own thread with the same delete-then-insert per PRACTICEID and all
        	// twelve columns written. Each row has its own try, so a failing row is logged and
        	// skipped, leaving the bar one step short, while later rows still run.
        	String SubjectSQL;
        	
        	for (int i = 0; i <myPracticeInfoList.size(); i++) 
        	{
        		try
        		{
        			PracticeInfo info = myPracticeInfoList.get(i);
        			Checkdb.execSQL("DELETE FROM PRACTICE WHERE PRACTICEID = ?",
        					new Object[] { String.valueOf(info.getPRACTICEID()) });
        			SubjectSQL="INSERT INTO PRACTICE(PRACTICEID,QUESTION,ANSWER,PICTURE,NOTE,KNOWLEDGEPOINT,CHAPTER,SUPPLIERNAME,UPDATETIME,SUPPLIERIMEI,BOLOPEN,USERNOTE)VALUES"+
        					   "(?,?,?,?,?,?,?,?,?,?,?,?)";
        			Object[] SubjectArgs = new Object[] {
        					toColumnValue(info.getPRACTICEID()),
        					toColumnValue(info.getQUESTION()),
        					toColumnValue(info.getANSWER()),
        					toColumnValue(info.getPICTURE()),
        					toColumnValue(info.getNOTE()),
        					toColumnValue(info.getKNOWLEDGEPOINT()),
        					toColumnValue(info.getCHAPTER()),
        					toColumnValue(info.getSUPPLIERNAME()),
        					toColumnValue(info.getUPDATETIME()),
        					toColumnValue(info.getSUPPLIERIMEI()),
        					toColumnValue(info.getBOLOPEN()),
        					toColumnValue(info.getUSERNOTE()) };
	        	            	if(!SubjectSQL.isEmpty())
	        	            	{
	        	            		Checkdb.execSQL(SubjectSQL, SubjectArgs);
	        	            	}
	        	            	myPD.setProgress(i+1);
        		}
        		catch (Exception e)
        		{
        			Log.i("TEST", "UPDATE PRACTICE SUBJECT ERROR:"+e.toString());
        		}
            	
                
            }
            // HandlerUpdatePractice then shows the completion toast and dismisses myPD; no
            // follow-up request is made.
            HandlerUpdatePractice.obtainMessage(10,"as").sendToTarget();
        }
	};
	
	/*显示练习题更新数量信息*/	
	private void ShowPracticeDialog(String strDepartXml,Context context)
	{
		// Unlike ShowDialog, the old list is not cleared first; it is replaced, or set to null
		// when parsing throws, in which case no dialog is shown.
		try
		{
			myParser = new PULLPracticeInfoParser();
			myPracticeInfoList = myParser.parse(new ByteArrayInputStream(strDepartXml.getBytes()));
		}
		catch (Exception e)
		{
			Log.i("TEST", "ANASYS ERROR:"+e.toString());
			myPracticeInfoList = null;
		}
		if (myPracticeInfoList != null)
		{

			int numSubject = myPracticeInfoList.size();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.UpdatePracticeTitle);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.Update, null);
			builder.setMessage(context
					.getString(R.string.UpdatePracticeCount)
					+ String.valueOf(numSubject));
			builder.setNegativeButton(R.string.Later,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			// Same show-then-attach button pattern as ShowDialog, since the positive button exists
			// only after show().
			myDialog = builder.create();
			myDialog.show();
			myDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

			myDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// 用户选择了更新就会进行更新的操作
							myDialog.dismiss();
							myPD = new ProgressDialog(v.getContext());
							myPD.setMax(myPracticeInfoList.size());
							myPD.setTitle(R.string.UpdatePracticeTitle);
							myPD.setMessage(myContext.getString(R.string.UpdateStatus));
							myPD.setCancelable(false);
							myPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							myPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							myPD.setIndeterminate(false);
							myPD.show();
							//准备更新数据
							new Thread(UpdatePracticeRunnable).start();
						}
					});

		}

	}
	
	/*检查练习题更新并进行更新，更新结果是显示提示对话框*/
	public void CheckPracticeUpdate()
	{
		// 判断网络连接
		if (!MainActivity.myApp.GetNetWorkInfo(myContext))
		{
			Toast.makeText(myContext, R.string.NetWorkOff, Toast.LENGTH_LONG).show();
			return;
		}
		// The network is checked before the local date is read, and all newer practice rows come
		// in one request ordered by PRACTICEID, with no batching.
		GetPracticeMaxDate();
		MD5Key.SetParam(MD5Key.encryptDES("SELECT PRACTICEID,QUESTION,ANSWER,PICTURE,NOTE,KNOWLEDGEPOINT,CHAPTER,SUPPLIERNAME,CONVERT(VARCHAR(19),UPDATETIME,120) AS UPDATETIME,SUPPLIERIMEI,BOLOPEN,USERNOTE FROM PRACTICE WHERE UPDATETIME > '"+MaxPracitceDate+"' ORDER BY PRACTICEID"), "GetData", MD5Key
				.encryptDES("TEST"), MD5Key.encryptDES("TEST"), MD5Key
				.encryptDES(MainActivity.myApp.getIMEINumber()),
				HandlerUpdatePractice);
		new Thread(MD5Key.myrunnable).start();
	}
	
	/*获得练习题最大更新时间*/
	private void GetPracticeMaxDate()
	{
		// Setting the default first means an empty cursor, a null MAX or an exception while
		// reading each leave this lower bound.
		MaxPracitceDate="2000-10-01 00:00:00";
		SQLiteDatabase db = myCheckdb.getReadableDatabase();
		String sql="SELECT MAX(UPDATETIME) AS MYMAX FROM PRACTICE";
		CheckCursor=db.rawQuery(sql, null);
		if(CheckCursor.getCount()==0) { CheckCursor.close(); return; }
		try 
		{
			CheckCursor.moveToFirst();
			// The MYMAX alias lets the column be found by name.
			MaxPracitceDate=CheckCursor.getString(CheckCursor.getColumnIndex("MYMAX"));
			if(MaxPracitceDate==null) 
				MaxPracitceDate="2000-10-01 00:00:00";
		}
		catch (Exception e)
		{
			Log.i("TEST", e.toString());
		}
		CheckCursor.close();
	}
	
	/**
	 * Receives, as plain text, the ids the server lists in DISPATCH_R6 but no longer has in
	 * DISPATCH, and removes them from three local tables.
	 */
	private Handler HandlerSynchroSubject=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String MyStr;
			
			switch (msg.what)
			{
			case 0:
				Toast.makeText(myContext, "Get subject update Info ERROR!!!",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(!msg.obj.toString().contains("<DATASET></DATASET>"))
				{
					MyStr=msg.obj.toString();
					// The replaces strip the wrapper around the first and last ids and the split
					// cuts at each record boundary, which expects no whitespace between tags:
					// <DATASET><AAAA><QUESTIONID>7</QUESTIONID></AAAA><AAAA><QUESTIONID>9</QUESTIONID></AAAA></DATASET>
					// becomes 7</QUESTIONID></AAAA><AAAA><QUESTIONID>9 and splits into 7 and 9.
					MyStr=MyStr.replace("<DATASET><AAAA><QUESTIONID>", "");
					MyStr=MyStr.replace("</QUESTIONID></AAAA></DATASET>", "");
					// A limit of -1 keeps trailing empty strings instead of dropping them.
					String[] QuestionIds=MyStr.split("</QUESTIONID></AAAA><AAAA><QUESTIONID>", -1);
					// Each id leaves the question table and then ERRORSTATICS and FAVORATE, so no
					// error statistics or favourites keep pointing at a removed question.
					for (String QuestionId : QuestionIds)
						Checkdb.execSQL("DELETE FROM DISPATCH WHERE QUESTIONID = ?", new Object[] { QuestionId });
					for (String QuestionId : QuestionIds)
						Checkdb.execSQL("DELETE FROM ERRORSTATICS WHERE QUESTIONID = ?", new Object[] { QuestionId });
					for (String QuestionId : QuestionIds)
						Checkdb.execSQL("DELETE FROM FAVORATE WHERE QUESTIONID = ?", new Object[] { QuestionId });
				}
				break;
			}
		}
	};
	
	/*查询可以从题库中删除的题号，若用户收藏，做过的题已经删除，则从用户收藏、做题信息得数据库表中删除这些题号信息*/
	public void SynchroSubject()
	{
		// 判断网络连接
		if (!MainActivity.myApp.GetNetWorkInfo(myContext))
		{
			Toast.makeText(myContext, R.string.NetWorkOff, Toast.LENGTH_LONG).show();
			return;
		}
		// Runs after the last batch or when nothing was new; the subquery runs on the server and
		// returns only ids absent from its DISPATCH table.
		MD5Key.SetParam(MD5Key.encryptDES("SELECT QUESTIONID "
				+ "FROM DISPATCH_R6 WHERE QUESTIONID NOT IN "
				+ "(SELECT QUESTIONID FROM DISPATCH)"), "GetData", MD5Key
				.encryptDES("TEST"), MD5Key.encryptDES("TEST"), MD5Key
				.encryptDES(MainActivity.myApp.getIMEINumber()),
				HandlerSynchroSubject);
		new Thread(MD5Key.myrunnable).start();
	}
}
