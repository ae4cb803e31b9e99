// Stand-in for xUtils 2's ViewUtils: applies @ContentView, @ViewInject and @OnClick by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        for (Class<?> c = activity.getClass(); isOwn(c); c = c.getSuperclass()) {
            ContentView contentView = c.getAnnotation(ContentView.class);
            if (contentView != null) {
                activity.setContentView(contentView.value());
                break;
            }
        }
        inject(activity, activity, null);
    }

    public static void inject(Object handler, View root) {
        inject(handler, null, root);
    }

    private static void inject(final Object handler, Activity activity, View root) {
        for (Class<?> c = handler.getClass(); isOwn(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject != null) {
                    field.setAccessible(true);
                    try {
                        field.set(handler, find(activity, root, viewInject.value()));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            for (final Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) {
                    continue;
                }
                method.setAccessible(true);
                for (int id : onClick.value()) {
                    View view = find(activity, root, id);
                    if (view != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invoke(method, handler, v);
                            }
                        });
                    }
                }
            }
        }
    }

    private static boolean isOwn(Class<?> c) {
        return c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.");
    }

    private static View find(Activity activity, View root, int id) {
        return activity != null ? activity.findViewById(id) : root.findViewById(id);
    }

    private static void invoke(Method method, Object handler, View v) {
        try {
            if (method.getParameterTypes().length == 0) {
                method.invoke(handler);
            } else {
                method.invoke(handler, v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
