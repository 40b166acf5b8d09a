/*
 * Stands in for the uni-app SDK's io.dcloud.feature.uniapp.annotation.UniJSMethod (not served by
 * any registry): marks a module method that JS may call; uiThread says whether the host runs it
 * on the UI thread.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
