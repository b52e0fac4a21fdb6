/*
 * Replacement for the other module (kd.sdk): marks a member kept for the SDK but no longer advised.
 */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkDeprecated {
}
