/*
 * Fetches data from a set of server endpoints and parses the JSON replies into holder objects that
 * the caller supplies. Each request is a GET whose query string is built from the host plus uid
 * and verify. The fetch methods (message, news and birthdayList) first clear the holder's vector
 * and then refill it. They also copy the reply's "uid" into kaixinUID and return its "ret" code,
 * or 0 when the reply is empty or fails to parse. Every request goes through the one Connect made
 * in the constructor, so getProgress, cancel and exit act on whatever request is running. message
 * calls readMessages once for each notice it receives.
 */
package com.jw.http;

import com.sonyericsson.Log;
import com.sonyericsson.kx.DynamicItem;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class KaiXinInterface {
	static final String SERVER_TEST	= "/check/online.php";
	
	static final String KX_LOGIN			= "/login/login.php";			//登陆接口
	
	static final String KX_HOME				= "/home/index.php";			//首页接口
	static final String KX_MSG				= "/msg/index.php";				//消息操作接口
	
	static final String KX_UPDATESTATUS		= "/home/update_status.php";				//更新状态
	static final String KX_INBOX			= "/msg/inbox.php";				//站内信列表
	static final String KX_WRITEMESSAGE		= "/msg/post.php";				//发送站内信
	static final String KX_WRITENOTE		= "/record/post.php";			//写日志
	static final String KX_NEWS				= "/home/get_news.php";			//新鲜事
	static final String KX_POSTPHOTO		= "/photo/post.php";
	static final String KX_DETAILMESSAGE	= "/msg/view.php";				//站内信详情
	
	static final String KX_COMMENTLIST			= "/comment/index.php";				//接收(状态)评论列表
	static final String KX_COMMENTDETAIL		= "/comment/index_view.php";		//接收(状态)评论详情
	static final String KX_REPLYCOMMENT			= "/comment/reply.php";
	
	static final String KX_SENTCOMMENTLIST			= "/comment/send.php";				//发送(状态)评论列表
	static final String KX_SENTCOMMENTDETAIL		= "/comment/send_view.php";			//发送评论详情
	
	static final String KX_SYSTEMMESSAGELIST		= "/msg/sys.php";					//系统信
	static final String KX_BIRTHDAYLIST				= "/msg/birthday.php";				//生日提醒
	static final String KX_SENDPRESENT				= "/msg/send_gift.php";				//送礼物
	
	
	static final String KX_RECEIVEDCOMMENTLIST			= "/comment/uindex.php";			//收到的评论列表
	static final String KX_RECEIVEDCOMMENTDETAIL		= "/comment/uindex_view.php";		//收到的评论详情
	static final String KX_SENTUSERCOMMENTLIST			= "/comment/usend.php";				//我说的列表
	static final String KX_SENTUSERCOMMENTDETAIL		= "/comment/usend_view.php";		//我说的详情
	
	
	static final String KX_GARDENLIST=			"/house/garden/getfriendmature.php";		//花园来串门列表
	static final String KX_GARDENDETAIL =		"/house/garden/index.php";				//偷菜(好友菜园)详情
	static final String KX_GARDENHARVEST =		"/house/garden/havest.php";				//摘菜
	
	static final String KX_RANCHLIST=			"/house/ranch/getfriendproduct2.php";	//牧场来串门列表
	static final String KX_RANCHDETAIL=			"/house/ranch/index.php";				//偷牛/羊(好友牧场)详情
	static final String KX_RANCHHARVEST=		"/house/ranch/havest.php";				//摘牛/羊奶
	static final String KX_RANCHPRODUCT=		"/house/ranch/product.php";				//取产品
	
	static final String POST_URLTYPE = "application/x-www-form-urlencoded";
	static final String POST_PHOTOTYPE = "multipart/form-data";
		
	
	/**
	 * Static, so constructing another instance replaces the host used by every existing instance
	 * too.
	 */
	static String host;
	public String kaixinUID;
	public String kaixinVerify;
	public String kaixinWapVerify;
	
	/**
	 * Shared by all requests of this instance; it is created once and never replaced.
	 */
	public Connect conn;
	
	public KaiXinInterface(String strHost)
	{
		host = strHost;
		// The Connect is built with the server-check URL, but each later read passes its own full
		// URL.
		conn = new Connect(host+SERVER_TEST);
	}
	
	public int getProgress(){
		return conn.getProgress();
	}
	
	public void cancel(){
		conn.cancelHTTP();
	}

	
	/**
	 * A null type leaves out the mtype parameter, so the server picks the notice types. The
	 * expanded items land in message.notices, and the method returns the reply's ret code.
	 */
	public int message(String uid, String verify, String type, KaiXinMessage message)
	{
		byte[] temp;
		if(type == null){
			temp = conn.read(host+KX_MSG+"?"+"uid="+uid+"&verify="+verify);
		}else{
			temp = conn.read(host+KX_MSG+"?"+"uid="+uid+"&verify="+verify+"&mtype="+type);
		}
		
		if (temp == null||temp.length==0)				
			return 0;
		
		String strResult;
		try {
			strResult = new String(temp);
			temp = null;
			JSONObject obj = new JSONObject(strResult);
			// The vector is cleared only once the reply has parsed as JSON. A later failure inside
			// the loop returns 0 with the notices only partly refilled.
			message.notices.removeAllElements();
			JSONArray messages = obj.getJSONArray("notices");
			for (int i=0; i<messages.length(); i++){
				KaiXinMessageItem singleMessageItem = new KaiXinMessageItem();
				JSONObject entry = messages.getJSONObject(i);
				singleMessageItem.mType = entry.getInt("mtype");
				singleMessageItem.num = entry.getInt("n");
				
				// Each notice costs one more request, so a call makes one read plus one per
				// notice. A null from readMessages adds nothing for that notice.
				DynamicItem[]msgs = readMessages(uid,verify,singleMessageItem);
				for(int j=0;msgs != null && j<msgs.length;j++){
					message.notices.addElement(msgs[j]);
				}
				
				entry = null;
			}
			messages = null;
			
			// ret and uid are read only after every notice request has finished. A JSONException
			// thrown by readMessages skips them and makes the method return 0.
			int nRet = obj.getInt("ret");
			Log.info("ret:" + nRet);

			kaixinUID = obj.getString("uid");
			obj = null;
			return nRet;
		} catch (Exception e) {
			Log.error(e.toString());
		}

		return 0;
	}

	/**
	 * mType 1, 2 and 3 each pick an endpoint and pass item.num as n. Any other mType sends no
	 * request and returns null.
	 */
	private DynamicItem[] readMessages(String uid,String verify,KaiXinMessageItem item)
			throws JSONException {
		
		byte[] temp = null;
		System.out.println(item.mType);
		switch(item.mType){
			case 1://私信
				 temp = conn.read(host+"/msg/inbox2.php?uid="+uid+"&verify="+verify+"&n="+item.num);
				 break;
			case 2://评论收信
				 temp = conn.read(host+KX_RECEIVEDCOMMENTLIST+"?uid="+uid+"&verify="+verify+"&n="+item.num);
				 break;
			case 3://接收(状态)评论
				 temp = conn.read(host+KX_COMMENTLIST+"?uid="+uid+"&verify="+verify+"&n="+item.num);
				 break;
		
		}
		if (temp == null)				
			return null;

		String strResult = new String(temp);
		JSONObject obj = new JSONObject(strResult);
		int num = obj.getInt("n");
		// The result size comes from "n" rather than from the array length. If msgs holds fewer
		// than n entries, getJSONObject throws, and the exception passes up to message.
		DynamicItem[] result = new DynamicItem[num];
		
		JSONArray messages = obj.getJSONArray("msgs");
		for(int i = 0;i<num;i++){
			JSONObject message = messages.getJSONObject(i);
			result[i] = new DynamicItem();
			result[i].ctime = message.getString("ctime");
			result[i].flogo = message.getString("flogo");
			result[i].fname = message.getString("fnames");
			// Every item gets type 4 whatever its source, while nStatusType keeps the server's own
			// mtype.
			result[i].type = 4;
			result[i].setStrMessage(message.getString("abscont"));
			result[i].nStatusType = message.getInt("mtype");
			
		}
		return result;
	}
	
	
	/**
	 * Requests nNum items, replaces news.news with the parsed list and returns ret, or 0 on an
	 * empty reply or a parse error.
	 */
	public int news(String uid, String verify, int nNum, KaiXinNews news)
	{
		byte[]temp = conn.read(host+ KX_NEWS +"?uid=" + uid + "&verify=" + verify + "&n=" + nNum);
	
		if (temp == null||temp.length==0)				
			{
			Log.error("the news is null");
			
			return 0;
			}
		
		try {
			JSONObject obj = new JSONObject(new String(temp));
			// The value is discarded; getInt throws if "n" is missing, so a reply without it
			// aborts before the holder is cleared.
			obj.getInt("n");
			news.news.removeAllElements();
			JSONArray newsArray = obj.getJSONArray("news");
			
			for (int i = 0; i < newsArray.length(); i++) {
				KaiXinNewsItem newsItem = new KaiXinNewsItem();
				JSONObject temp_News = newsArray.getJSONObject(i);
				newsItem.fuid = temp_News.getString("fuid");
				newsItem.fname = temp_News.getString("fname");
				newsItem.flogo = temp_News.getString("flogo");
				newsItem.nType = temp_News.getInt("ntype");
				newsItem.intro = temp_News.getString("intro");
				newsItem.ctime = temp_News.getString("ctime");
				news.news.addElement(newsItem);
				temp_News =null;
			}
			newsArray = null;
			
			int nRet = obj.getInt("ret");
			Log.info("ret:" + nRet);
			kaixinUID = obj.getString("uid");
			obj = null;
			return nRet;
		} catch (Exception e) {
			Log.info("Parse news result error:" + e.toString());
			e.printStackTrace();
			return 0;
		}
	}
	

	/**
	 * A URL shorter than 7 characters returns null without sending a request. Otherwise the URL is
	 * fetched directly, without host, uid or verify.
	 */
	public byte[] GetIcon(String uid, String verify, String strURL) {
		byte[] result;
		if (strURL == null || strURL.length() < 7) {
			return null;
		}

		result = conn.read(strURL);
		// If the first reply is not a recognised image, the URL is fetched once more. That second
		// result is returned without being checked.
		if (!validImage(result)) {
			 Log.info("WML received... Retry...");
		result = conn.read(strURL);
		} else if (result == null) {
			Log.info("Get icon null...");
		}
		
		return result;
	}
	
	/**
	 * Matches leading signature bytes. For example, FF D8 FF E0 counts as JPEG, and a 3-byte GIF
	 * header alone fails because at least 4 bytes are required.
	 */
	boolean validImage(byte[] tmp) {
		if (tmp == null || tmp.length < 4)
			return false;
		if (tmp[0] == 'G' && tmp[1] =='I' && tmp[2] == 'F')
			return true; // GIF image
		else if (tmp[0] == (byte)0xFF && tmp[1] == (byte)0xD8)
			return true; // JPEG/JPG
		else if (tmp[0] == (byte)0x89 && tmp[1] == 'P' && tmp[2] == 'N' && tmp[3] == 'G')
			return true; // PNG
		else
			return false;
	}
	
	/**
	 * Stops the connection's worker thread. This class never creates a new Connect afterwards.
	 */
	public void exit(){
		
		conn.stopThread();
	}
	
	/**
	 * Replaces birthdays.items with the parsed "sysmsgs" array, fetched with nNum as n, and
	 * returns ret. It returns 0 on an empty reply or a parse failure.
	 */
	public int birthdayList(String uid, String verify, int nNum, KaiXinBirthdayList birthdays){
		byte[]temp  = conn.read(host+ KX_BIRTHDAYLIST +"?uid=" + uid + "&verify=" + verify + "&n=" + nNum);
	
		if (temp == null||temp.length==0)				
			return 0;
		
		try {
			String strResult = new String(temp);
			JSONObject obj = new JSONObject(strResult);
			obj.getInt("n");
			
			birthdays.items.removeAllElements();
			JSONArray messageArray = obj.getJSONArray("sysmsgs");
			
			for (int i = 0; i < messageArray.length(); i++) {
				KaiXinBirthdayListItem messageItem = new KaiXinBirthdayListItem();
				JSONObject entry = messageArray.getJSONObject(i);
				messageItem.flogo = entry.getString("flogo");
				messageItem.smid = entry.getString("smid");
				messageItem.fuid = entry.getString("fuid");
				messageItem.fname = entry.getString("fname");
				messageItem.bday = entry.getString("bday");
				messageItem.description = entry.getString("description");
				// The flag is true only when the server value is exactly 0; any other number gives
				// false.
				messageItem.presentSent = entry.getInt("presentSent") == 0;
				messageItem.ctime = entry.getString("ctime");
				birthdays.items.addElement(messageItem);
				entry = null;
			}
			
			
			int nRet = obj.getInt("ret");
			Log.info("ret:" + nRet);
			kaixinUID = obj.getString("uid");
			obj = null;
			return nRet;
		} catch (Exception e) {
			// The error is only logged, and the method falls through to return 0. birthdays.items
			// may already have been cleared or partly filled by then.
			Log.error("Parse inbox result error:" + e.toString());
		}
		return 0;
	}
	
	
}
