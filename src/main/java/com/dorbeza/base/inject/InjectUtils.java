/*
 * Fills each field marked with From, on an activity, a fragment or a view, with the view found
 * under the annotation's resource ID. Each overload first checks that its target can be searched.
 * It then scans only the fields declared by the target's own runtime class, so From fields in
 * superclasses stay unset. Fields are made accessible so that private ones can be set too, and IDs
 * of zero or less are skipped.
 */
package com.dorbeza.base.inject;

import android.app.Activity;
import android.view.View;

import com.dorbeza.base.BaseFragment;

import java.lang.reflect.Field;

public class InjectUtils {

	
	public static void autoInject(Activity activity) {
		
		// A finishing activity is left untouched.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		Class<?> classAct = activity.getClass();
		Field[] fields = classAct.getDeclaredFields();
		
		for(Field field : fields){
			if (field.isAnnotationPresent(From.class)) {
				From injectView = field.getAnnotation(From.class);
				int resId = injectView.value();
				if (resId > 0) {
					field.setAccessible(true);
					try {
						// If no view has that ID, the field is set to null. A failed set, such as
						// a type mismatch, is printed and the loop moves on to the next field.
						field.set(activity, activity.findViewById(resId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	public static void autoInject(BaseFragment baseFragment) {
		
		// The search runs inside the fragment's root view, so calling this before that view exists
		// does nothing.
		if (baseFragment == null || baseFragment.getView() == null) {
			return;
		}
		Class<?> classAct = baseFragment.getClass();
		Field[] fields = classAct.getDeclaredFields();
		
		for(Field field : fields){
			if (field.isAnnotationPresent(From.class)) {
				From injectView = field.getAnnotation(From.class);
				int resId = injectView.value();
				if (resId > 0) {
					field.setAccessible(true);
					try {
						field.set(baseFragment, baseFragment.getView().findViewById(resId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	public static void autoInject(View view) {
		
		if (view == null || view.getContext() == null) {
			return;
		}
		Class<?> classAct = view.getClass();
		Field[] fields = classAct.getDeclaredFields();
		
		for(Field field : fields){
			if (field.isAnnotationPresent(From.class)) {
				From injectView = field.getAnnotation(From.class);
				int resId = injectView.value();
				if (resId > 0) {
					field.setAccessible(true);
					try {
						field.set(view, view.findViewById(resId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
