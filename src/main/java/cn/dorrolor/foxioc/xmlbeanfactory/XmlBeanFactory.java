/*
 * Creates objects from bean definitions parsed out of an XML file in the app's assets. The
 * constructor parses each location only once per process into a shared static map, keyed by
 * location and guarded by synchronizing on that map, and keeps the result. getBean looks a name
 * up, loads the class by name and tries its public constructors until one fits the stored argument
 * strings. It creates a new instance on every call. The parsed definitions are also written once
 * to a cache file through CacheUtils.
 */
package cn.dorrolor.foxioc.xmlbeanfactory;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.exception.BeanNotFoundException;
import cn.dorrolor.foxioc.exception.BeanTypeNotMatchException;
import cn.dorrolor.foxioc.exception.BeansException;
import cn.dorrolor.foxioc.exception.FoxIocException;

import com.cysano.foxutils.tool.CacheUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 从assets中的bean配置文件(如beans.xml)创建bean
 * <pre>
 * &lt;bean id="名称" class="类名"&gt;
 *     &lt;constructor-arg value="值" /&gt;
 * &lt;/bean&gt;
 * </pre>
 * 构造参数按顺序对应构造方法中非Context的参数(String或long), Context参数由工厂传入。
 * 每次getBean都新建一个bean; 类加载失败只影响该bean。
 */
public class XmlBeanFactory implements BeanFactory {

	public static final String TAG = "FoxIoC-XmlBeanFactory";
	private static final String CACHE_BEAN_RESOURCE = "cache_bean_resource.data";
	/** 配置文件 -> (bean名 -> {类名, 构造参数...}), 每个进程只解析一次 */
	private static final Map<String, HashMap<String, String[]>> resources = new HashMap<String, HashMap<String, String[]>>();
	private final Context context;
	/**
	 * Definitions for this factory's location: bean id to an array whose element 0 is the class
	 * name and whose remaining elements are the constructor-arg values in document order.
	 */
	private final HashMap<String, String[]> definitions;

	public XmlBeanFactory(String location, Context context) {
		// Prefers the application context and falls back to the given one when that is null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (resources) {
			HashMap<String, String[]> defs = resources.get(location);
			if (defs == null) {
				// A parse failure throws FoxIocException before anything is stored, so a later
				// construction for the same location parses again.
				defs = parse(location);
				resources.put(location, defs);
			}
			definitions = defs;
		}
		// 缓存解析结果, FoxIocContext以该缓存文件是否存在判断工厂是否需要重建
		CacheUtils cacheUtils = new CacheUtils(0L, this.context);
		// The cache is written only when missing, so it keeps whichever definitions were saved
		// first.
		if (!cacheUtils.isExistDataCache(CACHE_BEAN_RESOURCE)) {
			cacheUtils.saveObject(definitions, CACHE_BEAN_RESOURCE);
		}
	}

	private HashMap<String, String[]> parse(String location) {
		HashMap<String, String[]> defs = new HashMap<String, String[]>();
		try {
			InputStream in = context.getAssets().open(location);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				String id = null;
				List<String> def = null;
				// Pull-parse events in order: a bean start tag opens a list holding the class
				// name, each constructor-arg appends its value, and the bean end tag stores the
				// list under the id. A later bean with the same id replaces the earlier one.
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && "bean".equals(parser.getName())) {
						id = parser.getAttributeValue(null, "id");
						def = new ArrayList<String>();
						def.add(parser.getAttributeValue(null, "class"));
					} else if (type == XmlPullParser.START_TAG && "constructor-arg".equals(parser.getName())) {
						def.add(parser.getAttributeValue(null, "value"));
					} else if (type == XmlPullParser.END_TAG && "bean".equals(parser.getName())) {
						defs.put(id, def.toArray(new String[def.size()]));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure while opening or parsing the asset is wrapped together with the
			// location.
			throw new FoxIocException(location, e);
		}
		return defs;
	}

	@Override
	public Object getBean(String name) throws BeansException {
		String[] def = definitions.get(name);
		if (def == null) {
			throw new BeanNotFoundException(R.string.BeanNotExistException, new Object[] { name }, context);
		}
		try {
			// Constructors are tried in the order getConstructors returns them; the first whose
			// parameters fit is used.
			for (Constructor<?> constructor : Class.forName(def[0]).getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				Object[] args = new Object[types.length];
				// Index of the next unused definition value; index 0 is the class name.
				int next = 1;
				for (int i = 0; i < types.length && args != null; i++) {
					// Context parameters get the factory's context and use up no definition value.
					if (types[i] == Context.class) {
						args[i] = context;
					} else if (next < def.length) {
						// long parameters get the value parsed with Long.valueOf, and a bad number
						// throws and ends the search. Every other parameter gets the raw string.
						args[i] = types[i] == long.class ? Long.valueOf(def[next++]) : def[next++];
					} else {
						// There are too few values for this constructor; null marks it unusable
						// and stops the loop.
						args = null;
					}
				}
				// Also requires every value to be used. For example, the definition {class, "a"}
				// matches (Context, String) but neither (String, String) nor a no-arg constructor.
				if (args != null && next == def.length) {
					return constructor.newInstance(args);
				}
			}
		} catch (Exception e) {
			// Class loading, argument and construction failures are logged and fall through to the
			// type-mismatch exception below.
			Log.e(TAG, "bean " + name, e);
		} catch (LinkageError e) {
			Log.e(TAG, "bean " + name, e);
		}
		throw new BeanTypeNotMatchException(R.string.BeanTypeNotMatchException, new Object[] { name, def[0] }, context);
	}

}
