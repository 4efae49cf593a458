/*
 * Builds the picture service's endpoint addresses, calls WebUtil to fetch or post, and turns the
 * JSON replies into model objects. Reads go through the private download helper, which turns
 * network failures into null. So a failed request and an empty reply both end in a null result,
 * and only malformed JSON reaches the caller, as ApiException 5001. Category and picture lists can
 * be read from a text cache in ImageTools keyed by URL, and several fetchers write downloaded text
 * back to that cache once it parses. The posting methods return the raw server reply, or null when
 * the request fails.
 */
package com.veldelin.web;

import android.text.TextUtils;

import com.veldelin.image.AppConfig;
import com.veldelin.image.ApiException;
import com.veldelin.image.model.Category;
import com.veldelin.image.model.Comment;
import com.veldelin.image.model.Joke;
import com.veldelin.image.model.Picture;
import com.veldelin.image.model.VersionInfo;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureService {
	/**
	 * Treats null and zero-length text alike, so one test covers both a missed cache and a failed
	 * download.
	 */
	public static boolean isEmpty(String data)
	{
		return null == data || 0 == data.length();
	}
	
	/**
	 * Sends a GET with no parameters. Any ApiException from WebUtil, such as a non-200 status or
	 * an I/O error, is printed and turned into null, so callers cannot tell a failure from an
	 * empty body.
	 */
	private static String download(String url)
	{
		try 
		{
			return WebUtil.getWithParams(url, null);
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * Always downloads and never reads the cache. Returns null when the download fails or is
	 * empty.
	 */
	public static List<Joke> fetchRecommendations(boolean isEnglishSite) throws ApiException
	{
		List<Joke> ret = null;
		
		String url = "http://api.imagefeed.example/pictures/tuijian_android.json";
		if(isEnglishSite)
		{
			url = "http://api.imagefeed.example/pictures/tuijian_android_en.json";
		}
		
		String text = download(url);
		
		if (isEmpty(text))
			return ret;
		
		try
		{
			ret = Joke.parseList(new JSONArray(text));
			
			if(null != ret && ret.size() > 0)
			{
				// Only a list with at least one entry is written, so this call never stores an
				// empty reply.
				ImageTools.writeTextFile(url, text, true);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			throw new ApiException(5001, e);
		}
		
		return ret;
	}
	
	/**
	 * With forceFromNetwork false the cache is tried first, and the network only when the cache is
	 * empty. With true the cache is skipped.
	 */
	public static List<Category> fetchCategories(boolean forceFromNetwork) throws ApiException
	{
		List<Category> ret = null;
		
		String text = null;
		
		String url = "http://api.imagefeed.example/pictures/lanmu.json";
		
		if(!forceFromNetwork)
		{
			text = ImageTools.getCachedText(url);
		}		
		
		if(isEmpty(text))
		{
			text = download(url);
		}
		
		if (isEmpty(text))
			return ret;
		
		try
		{
			ret = Category.parseList(new JSONArray(text));
			
			if(null != ret && ret.size() > 0)
			{
				// Only the forced path writes, so neither cached text nor a download made after a
				// cache miss is stored again.
				if(forceFromNetwork)
				{
					ImageTools.writeTextFile(url, text, true);
				}				
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			throw new ApiException(5001, e);
		}
		
		return ret;
	}
	
	/**
	 * For the all-type id the page index is ignored and one fixed list is fetched. Any other type
	 * maps to one file per type and page; for example type 7, page 2 gives a name ending in
	 * 7_2.json, or 7_2_en.json for the English site.
	 */
	public static List<Picture> fetchPictureList(int type, int pageIndex, boolean isEnglishSite, boolean forceFromNetwork) throws ApiException
	{
		List<Picture> ret = null;
		
		Logger.info("getPictureList", "id = " + type + "; page = " + pageIndex);
		
		String url = null;
		
		if(type == AppConfig.allTypeId)
		{
			if(isEnglishSite)
			{
				url = "http://api.imagefeed.example/pictures/zuire_en.json";
			}
			else
			{
				url = "http://api.imagefeed.example/pictures/zuire.json";
			}
		}
		else
		{
			// Negative pages are rejected before any request is made; page 0 passes this check.
			if(pageIndex < 0)
				throw new IllegalArgumentException("Page can not be less than 1");
			
			if(isEnglishSite)
			{
				url = "http://api.imagefeed.example/pictures/" + type + "_" + pageIndex + "_en.json";
			}
			else
			{
				url = "http://api.imagefeed.example/pictures/" + type + "_" + pageIndex + ".json";
			}
		}
		String text = null;
		
		// Tracks whether the text came from the cache. It decides both the staleness check and
		// whether the text is written back.
		boolean cached = false;
		
		if(!forceFromNetwork)
		{
			text = ImageTools.getCachedText(url);
			Logger.error("WebRequest", "Got cache for:" + url + "\n" + (TextUtils.isEmpty(text)?"none":"found result."));
			cached = true;
		}
		else
		{
			Logger.error("WebRequest", "Force load from network!");
		}

		
		// A cache miss or a forced load falls through to the network, and the flag is cleared
		// because the text is now fresh.
		if(isEmpty(text))
		{
			text = download(url);
			cached = false;
		}
		
		// The loop runs at most twice: once on the first text, and once more on a reload when
		// cached text looks stale. Every other path ends at the break.
		while(!isEmpty(text))
		{
			try
			{
				List<Picture> parsed = Picture.parseList(new JSONArray(text));
				
				if(null != parsed)
				{
					// A short cached page may be stale while the category has more pages; reload it then
					if(cached && parsed.size() < AppConfig.pageSize)
					{
						Logger.info("WebRequest", "Cache too old, need to refresh it!, dataSize = " + parsed.size() + ", url = " + url);
						// If a cached page holds fewer entries than AppConfig.pageSize and
						// pageIndex is below the category's page count, for example page 2 of a
						// category with 5 pages, the page is fetched again. On the last page or
						// later, a short list is normal and is kept.
						Category correspondCategory = AppConfig.getDataManager().findType(type);
						if(null != correspondCategory && pageIndex < correspondCategory.getPageCount())
						{
							Logger.info("WebRequest", "Cache too old, try to refresh it!, dataSize = " + parsed.size() + ", url = " + url);
							// The cached pictures stay the result if the reload gets nothing
							ret = parsed;
							text = download(url);
							cached = false;
							// Re-enters the loop with cached false, so the reloaded text is parsed
							// once, skips the staleness check, and is written to the cache.
							continue;
						}
					}
					
					// Only network text is stored, so cached text is never rewritten. A parsed
					// empty list from the network is still stored.
					if(!cached)
					{
						ImageTools.writeTextFile(url, text, true);
					}
				}
				// A null parse result is returned as is, replacing any list kept from the cache.
				ret = parsed;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				throw new ApiException(5001, e);
			}
			
			break;
		}
		
		return ret;
	}
	/**
	 * Sends the four fields as a URL-encoded form. The reply body comes back as text, or null if
	 * the request fails.
	 */
	public static String postGuestbook(String content, String qq, String email, String version, boolean isEnglishSite)
	{
		String url = "http://api.imagefeed.example/pictures/guestbook_save_android.asp";
		if(isEnglishSite)
		{
			url = "http://api.imagefeed.example/pictures/guestbook_save_android_en.asp";
		}
		Map<String, String> params = new HashMap<String, String>(4);
		params.put("neirong", content);
		params.put("email", email);
		params.put("qq", qq);
		params.put("banben", version);
		
		try 
		{
			return WebUtil.postForm(url, params);
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	
	/**
	 * Sends the fields as multipart form data, with the file at path under the part name file1.
	 * The category id goes as its decimal string and the flag as on or off.
	 */
	public static String uploadPicture(String title, String path, int catId, boolean isOriginal, String uploader, boolean isEnglishSite)
	{
		String url = "http://www.photoupload.example/upload/tupiansave_app.asp";
		if(isEnglishSite)
		{
			url = "http://www.photoupload.example/upload/tupiansave_app_en.asp";
		}
		Map<String, String> params = new HashMap<String, String>(4);
		params.put("biaoti", title);
		params.put("fenlei", String.valueOf(catId));
		params.put("yuanchuang", isOriginal?"on":"off");
		params.put("zuozhe", uploader);
		
		try 
		{
			return WebUtil.post(url, params, "file1", path);
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The user id is sent under the caller-chosen field name userKey. It is put last, so if
	 * userKey equals one of the fixed names, its value replaces that field.
	 */
	public static String postComment(int picId, String userKey, String userId, String userName, String content, boolean isEnglishSite)
	{
		String url = "http://api.imagefeed.example/pictures/pinglun_save.asp";
		if(isEnglishSite)
		{
			url = "http://api.imagefeed.example/pictures/pinglun_save_en.asp";
		}
		Map<String, String> params = new HashMap<String, String>(4);
		params.put("id", "" + picId);
		params.put("yonghu", userName);
		params.put("neirong", content);
		params.put(userKey, userId);
		try 
		{
			return WebUtil.postForm(url, params);
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Parses a single JSON object rather than an array. A failed or empty download gives null, and
	 * bad JSON gives ApiException 5001.
	 */
	public static Comment.CommentDetail fetchCommentList(int pictureId, int pageIndex, boolean isEnglishSite) throws ApiException
	{
		Comment.CommentDetail ret = null;
		
		String url = "http://api.imagefeed.example/pictures/pl_" + pictureId + "_" + pageIndex + ".json";
		if(isEnglishSite)
		{
			url = "http://api.imagefeed.example/pictures/pl_" + pictureId + "_" + pageIndex + "_en.json";
		}
		Logger.info("Test", "Load comment list: page:"+pageIndex + "; url = " + url);
		
		String text = download(url);
		
		if (isEmpty(text))
			return ret;
		
		try
		{
			ret = Comment.parseDetail(new JSONObject(text));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			throw new ApiException(5001, e);
		}
		
		return ret;
	}
	
	/**
	 * A true addOrCancel posts to the adding endpoint, false to the cancelling one. The id is the
	 * only field sent.
	 */
	public static String likePicture(int pictureId, boolean addOrCancel)
	{
		Map<String, String> params = new HashMap<String, String>(3);
		params.put("id", "" + pictureId);
		
		String url = "http://api.imagefeed.example/pictures/xihuan_nr.asp";
		if(!addOrCancel)
		{
			url = "http://api.imagefeed.example/pictures/xihuan_nr_qx.asp";
		}
		try 
		{
			return WebUtil.postForm(url, params); 
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Same shape as likePicture, using the comment endpoints and a comment id.
	 */
	public static String likeComment(int commentId, boolean addOrCancel)
	{
		Map<String, String> params = new HashMap<String, String>(3);
		params.put("id", "" + commentId);
		
		String url = "http://api.imagefeed.example/pictures/xihuan_pl.asp";
		if(!addOrCancel)
		{
			url = "http://api.imagefeed.example/pictures/xihuan_pl_qx.asp";
		}
		try 
		{
			return WebUtil.postForm(url, params); 
		} 
		catch (ApiException e) 
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	
	/**
	 * Unlike the other fetchers, malformed JSON escapes here as JSONException instead of
	 * ApiException. A failed or empty download gives null.
	 */
	public static VersionInfo fetchVersionInfo() throws JSONException
	{		
		String url = "http://api.imagefeed.example/pictures/banben_android.json";
		String text = download(url);
		if (isEmpty(text))
			return null;
		
		JSONObject json = new JSONObject(text);
		return VersionInfo.parse(json);
	}
}
