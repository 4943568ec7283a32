/*
 * Loads a generated BuildConfig class by reflection and reads its static fields by name. One
 * constructor takes the package name directly. The other starts with the context's package and, if
 * that class is absent, looks for a manifest meta-data entry keyed by the caller's package plus
 * ".context" and retries with the package it names. When every attempt fails, buildConfigClass
 * stays null.
 */
package app.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

public class BuildConfigLoader {

	public final Class<?> buildConfigClass;

	public BuildConfigLoader(String packageName) {
		Class<?> buildConfigClass;
		try {
			buildConfigClass = loadBuildConfig(packageName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			buildConfigClass = null;
		}
		this.buildConfigClass = buildConfigClass;
	}

	public static Class<?> loadBuildConfig(String packageName) throws ClassNotFoundException {
		// Class.forName also initializes the class, so its static constants are ready to read.
		return Class.forName(packageName + ".BuildConfig");
	}

	/**
	 * With no class loaded, the given name itself is returned. A missing or unreadable field
	 * returns null.
	 */
	public Object readConfigField(String constant) {
		Class<?> buildConfig = this.buildConfigClass;
		if (buildConfig == null) return constant;
		try {
			Field field = buildConfig.getDeclaredField(constant);
			// The null receiver works only for static fields; an instance field throws and ends in
			// null.
			return field.get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Example: with context package p and a caller class in package q, p.BuildConfig is tried
	 * first, then the meta-data value under q.context names the package retried.
	 */
	public BuildConfigLoader(Context context, Class<?> callerClazz) {
		String originalPackageName = context.getPackageName();

		Class buildConfigClass;

		try {
			buildConfigClass = loadBuildConfig(originalPackageName);
		} catch (ClassNotFoundException e) {
			PackageManager pm = context.getPackageManager();

			try {
				ApplicationInfo ai = pm.getApplicationInfo(originalPackageName, PackageManager.GET_META_DATA);
				Bundle metaData = ai.metaData;

				Package appPackage = callerClazz.getPackage();
				// getPackage can return null, and in that case no fallback is tried.
				if (appPackage != null) {
					String minorName = callerClazz.getSimpleName();
					String appPackageName = appPackage.getName();
					String key = appPackageName + ".context";
					// metaData is null when the manifest declares no meta-data, and that takes
					// this branch too.
					if (metaData != null && metaData.containsKey(key)) {
						String packageName = metaData.getString(key);

						try {
							buildConfigClass = loadBuildConfig(packageName);
						} catch (ClassNotFoundException e1) {
							Log.e(minorName, "Unable to find fallback " + packageName + ".BuildConfig class.\n" +
									"This file might have been removed during the build. Add this rule to your Proguard config:\n" +
									"-keep class " + packageName + ".BuildConfig { *; }", e1);
							buildConfigClass = null;
						}
					} else {
						buildConfigClass = null;
						Log.e(minorName, "Unable to find " + originalPackageName + ".BuildConfig class.\n" +
								"This file might have been removed during the build. Add this rule to your Proguard config:\n" +
								"-keep class " + originalPackageName + ".BuildConfig { *; }\n" +
								"Or the PackageName might be different from the applicationId. Add this meta-data to your AndroidManifest file:\n" +
								"<meta-data android:name=\"" + key + "\" android:value=\"ORIGINAL-PACKAGE-NAME-HERE\" />");
					}
				} else {
					buildConfigClass = null;
				}
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
				buildConfigClass = null;
			}

		}

		this.buildConfigClass = buildConfigClass;
	}
}
