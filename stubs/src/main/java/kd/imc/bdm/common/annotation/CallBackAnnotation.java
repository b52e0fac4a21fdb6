/*
 * Replacement for the other module (kd.imc.bdm): marks a method of a plug-in's call back class as
 * the handler of the listed confirm box ids or closed form action ids.
 */
package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.imc.bdm.common.constant.CallBackEnum;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallBackAnnotation {

    String[] value();

    CallBackEnum callback();
}
