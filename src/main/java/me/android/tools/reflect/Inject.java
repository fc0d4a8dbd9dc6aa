/*
 * Binds Android views to an object by reflection: fields marked Content receive the view whose
 * resource id has the field's name, and methods marked Listener become click or editor-action
 * listeners on the view named by the part of the method name before the suffix. into(Object) picks
 * a Finder for an Activity or a View, then one walk up the class hierarchy sets the fields and a
 * second walk binds the listeners, so a listener's view can be read from its already filled field.
 * Unchecked exceptions thrown inside a listener reach the caller as themselves.
 */
package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Inject {

    /* A view field, bound to the view whose id has the field's name */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Content {
    }

    /* A method named <field>_OnClick(View) or <field>_OnEditorAction(TextView, int, KeyEvent),
       bound to the view of that field */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Listener {
    }

    /**
     * The suffix is cut off by its length, so talk_OnClick binds to the field or id named talk.
     */
    static final String ON_CLICK = "_OnClick";
    static final String ON_EDITOR_ACTION = "_OnEditorAction";

    /* Binds the fields and listeners of an Activity (views of its window) or of a View (views
       inside it). Can be called again: views are looked up and listeners set anew. */

    public static void into(Object target) {
        if (target instanceof Activity) {
            into(target, new Finder((Activity)target, null));
        } else if (target instanceof View) {
            into(target, new Finder(null, (View)target));
        } else {
            throw new IllegalArgumentException("Cannot inject into " + target);
        }
    }

    static void into(Object target, Finder finder) {
        // Signatures of the listener methods already bound; the walk starts at the concrete class,
        // so an override is met before the method it overrides.
        Set<String> seen = new HashSet<String>();

        // All fields are set before any listener is bound, because viewFor reads listener views
        // from these fields.
        for (Class< ? >c = target.getClass(); !isBase(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // A field whose id is missing, or whose view is not in the layout, keeps its
                // current value.
                if (f.isAnnotationPresent(Content.class) && !Modifier.isStatic(f.getModifiers())) {
                    View view = finder.find(f.getName());
                    if (view != null) {
                        // A view not assignable to the field's type stops the whole injection,
                        // naming the id, the view's class and the field's type.
                        if (!f.getType().isInstance(view)) {
                            throw new IllegalStateException("View of id " + f.getName() + " is a "
                                + view.getClass().getName() + ", not a " + f.getType().getName());
                        }
                        set(f, target, view);
                    }
                }
            }
        }

        for (Class< ? >c = target.getClass(); !isBase(c); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(Listener.class) || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                // The key is the name plus the parameter types, e.g. "send_OnClick[class
                // android.view.View]", so methods of the same name with other parameters stay
                // distinct.
                String signature = m.getName() + Arrays.toString(m.getParameterTypes());
                if (!seen.add(signature)) {
                    continue; /* overridden further down, already bound */
                }
                bind(target, finder, m);
            }
        }
    }

    /* The walk up the class hierarchy stops at the platform and support classes */

    static boolean isBase(Class< ? >c) {
        // For an Activity subclass the walk ends on reaching android.app.Activity, so none of the
        // platform's own members are scanned.
        return c == null || c.getName().startsWith("android.") || c.getName().startsWith("java.");
    }

    static void bind(final Object target, Finder finder, final Method m) {
        String name = m.getName();
        // Made accessible here so private listener methods can be invoked from the anonymous
        // listeners.
        m.setAccessible(true);

        if (name.endsWith(ON_CLICK) && m.getParameterTypes().length == 1) {
            View view = viewFor(target, finder, name.substring(0, name.length() - ON_CLICK.length()));
            // When no view is found the method is left unbound without an error.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        invoke(m, target, v);
                    }
                });
            }
        } else if (name.endsWith(ON_EDITOR_ACTION) && m.getParameterTypes().length == 3) {
            View view = viewFor(target, finder, name.substring(0, name.length() - ON_EDITOR_ACTION.length()));
            // Editor actions need a TextView; any other view, or none, leaves the method unbound.
            if (view instanceof TextView) {
                ((TextView)view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Object handled = invoke(m, target, v, actionId, event);
                        // A void method yields null here, so the event counts as not handled; only
                        // a returned true consumes it.
                        return handled instanceof Boolean && (Boolean)handled;
                    }
                });
            }
        } else {
            // A Listener method matching neither pattern aborts the injection, possibly after
            // earlier listeners were already set.
            throw new IllegalArgumentException("Unknown listener " + m);
        }
    }

    /* The view of the field of that name (bound by now), else the view of the id of that name */

    static View viewFor(Object target, Finder finder, String fieldName) {
        for (Class< ? >c = target.getClass(); !isBase(c); c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                Object value = f.get(target);
                if (value instanceof View) {
                    return (View)value;
                }
                // The nearest class declaring the name decides: if that field is null or not a
                // View, the search goes to the id instead of further up.
                break;
            } catch (NoSuchFieldException e) {
                /* look further up */
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return finder.find(fieldName);
    }

    static void set(Field f, Object target, Object value) {
        try {
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked exceptions from the listener are wrapped in a RuntimeException; unchecked ones and
     * errors pass through unchanged.
     */
    static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static class Finder {
        final Activity activity;
        final View root;

        Finder(Activity activity, View root) {
            this.activity = activity;
            this.root = root;
        }

        View find(String idName) {
            // With no Activity, the root view's context supplies the resources and the package
            // name, so one of the two must be non-null.
            Context context = activity != null ? activity : root.getContext();
            int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            // getIdentifier gives 0 when the package has no id of that name, e.g. a field named
            // counter with no R.id.counter.
            if (id == 0) {
                return null;
            }
            return activity != null ? activity.findViewById(id) : root.findViewById(id);
        }
    }
}
