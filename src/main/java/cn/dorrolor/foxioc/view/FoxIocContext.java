/*
 * Fills the fields of an activity or fragment by reflection. @ViewInject fields get a view found
 * by id or a loaded Animation, and @Inject fields get a bean from an XML-backed BeanFactory,
 * looked up by name. The constructor picks activity or fragment mode from the object's type, and
 * initConvertView then walks the declared fields of the given class. Every context shares one
 * static factory, which getCurrentBeanFactory rebuilds as needed.
 */
package cn.dorrolor.foxioc.view;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.exception.BeansException;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.CacheUtils;

import java.lang.reflect.Field;

public class FoxIocContext {

	public static final int TYPE_ACTIVITY = 0;
	public static final int TYPE_FRAGMENT = 1;
	private Activity activity;
	private Fragment fragment;
	private View view;
	private int currentType = TYPE_ACTIVITY;
	private Class<?> clazz;
	private String beanLocation;
	private CacheUtils cacheUtils;
	/**
	 * Static, so all contexts share one factory. It is rebuilt whenever the bean cache file is
	 * missing or a context names another bean location than the one it was built from.
	 */
	private static BeanFactory beanFactory = null;
	private static String beanFactoryLocation = null;
	/** Set after the first injection; a fragment's new view gets a new context. */
	private boolean injected = false;

	/**
	 * If the object is neither an Activity nor a Fragment, activity stays null and the mode stays
	 * TYPE_ACTIVITY.
	 */
	public FoxIocContext(Object context, Class<?> clazz, String beanLocation) {
		if (context instanceof Activity) {
			activity = (Activity) context;
			currentType = TYPE_ACTIVITY;
		} else if (context instanceof Fragment) {
			fragment = (Fragment) context;
			activity = fragment.getActivity();
			currentType = TYPE_FRAGMENT;
		}
		this.clazz = clazz;
		this.beanLocation = beanLocation;
		cacheUtils = new CacheUtils(0L, activity);
	}

	/**
	 * Fragment mode needs this form: view lookups and Animation loading go through the given view,
	 * which the three-argument form leaves null.
	 */
	public FoxIocContext(Object context, View view, Class<?> clazz,
			String beanLocation) {
		this(context, clazz, beanLocation);
		this.view = view;
	}

	/**
	 * Rebuilds when no factory exists, when this location differs from the last one built, or when
	 * the "cache_bean_resource.data" cache is absent. For example, contexts for "a.xml", then
	 * "b.xml", then "a.xml" build three factories.
	 */
	private BeanFactory getCurrentBeanFactory() {
		if (beanFactory == null || !beanLocation.equals(beanFactoryLocation)
				|| !cacheUtils
						.isExistDataCache("cache_bean_resource.data")) {
			beanFactory = new XmlBeanFactory(beanLocation, activity);
			beanFactoryLocation = beanLocation;
		}
		return beanFactory;
	}

	public void initConvertView() {
		Field[] fields = clazz.getDeclaredFields();
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}
		for (Field f : fields) {
			// Lets private fields be read and set.
			f.setAccessible(true);
			try {
				// Non-null fields are skipped, so repeat calls never overwrite values already set. A
				// fragment's first injection into its view finds the view fields again, since a
				// recreated view replaces the old ones.
				if (currentType == TYPE_ACTIVITY && f.get(activity) != null) {
					continue;
				} else if (currentType == TYPE_FRAGMENT
						&& f.get(fragment) != null
						&& (injected || f.getAnnotation(ViewInject.class) == null)) {
					continue;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			ViewInject viewInject = f.getAnnotation(ViewInject.class);
			if (viewInject != null) {
				int resId = viewInject.id();
				// An id of -1 leaves the field untouched.
				if (resId != -1) {
					try {
						// Only fields declared exactly as Animation get an animation. Every other
						// annotated field gets findViewById, which sets null when the id is not in
						// the layout.
						if (f.getGenericType().equals(Animation.class)) {
							if (currentType == TYPE_ACTIVITY) {
								f.set(activity,
										AnimationUtils.loadAnimation(activity,
												resId));
							} else if (currentType == TYPE_FRAGMENT) {
								f.set(fragment,
										AnimationUtils.loadAnimation(
												view.getContext(), resId));
							}
						} else {
							if (currentType == TYPE_ACTIVITY) {
								f.set(activity, activity.findViewById(resId));
							} else if (currentType == TYPE_FRAGMENT) {
								f.set(fragment, view.findViewById(resId));
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			Inject inject = f.getAnnotation(Inject.class);
			// An empty bean location turns off bean filling entirely.
			if (inject != null && !StringUtils.isEmpty(beanLocation)) {
				beanFactory = getCurrentBeanFactory();
				String beanName = inject.name();
				// With no name given, the field name is used, so a field userService looks up the
				// bean "userService".
				if (StringUtils.isEmpty(beanName)) {
					beanName = f.getName();
				}
				try {
					if (currentType == TYPE_ACTIVITY) {
						f.set(activity, beanFactory.getBean(beanName));
					} else if (currentType == TYPE_FRAGMENT) {
						f.set(fragment, beanFactory.getBean(beanName));
					}
				} catch (BeansException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// After the first pass, fragment mode also skips view fields that are not null.
		injected = true;
	}

}
