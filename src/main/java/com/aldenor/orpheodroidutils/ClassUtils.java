package com.aldenor.orpheodroidutils;

import android.util.Log;

/**
 * Loads classes whose names are kept in configuration strings (strings.xml).
 */
public class ClassUtils {

	/**
	 * The class of that name, or null when it cannot be loaded.
	 */
	public static Class<?> getClassFromClassName(String className) {
		try {
			// A null name throws NullPointerException, and both failures give null.
			return Class.forName(className);
		} catch (ClassNotFoundException | NullPointerException e) {
			Log.e(ClassUtils.class.getSimpleName(), "Class not found: " + className);
			return null;
		}
	}

	/**
	 * A new instance built with the public no-arg constructor, or null when the class cannot be
	 * loaded or built.
	 */
	public static Object newInstanceFromClassName(String className) {
		Class<?> clazz = getClassFromClassName(className);
		if (clazz == null)
			return null;
		try {
			// getConstructor finds only a public no-argument constructor. A missing one, an
			// abstract class or a throwing constructor all give null.
			return clazz.getConstructor().newInstance();
		} catch (Exception e) {
			Log.e(ClassUtils.class.getSimpleName(), "Cannot instantiate " + className, e);
			return null;
		}
	}
}
