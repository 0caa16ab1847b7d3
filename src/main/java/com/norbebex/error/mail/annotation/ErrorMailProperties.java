/*
 * CDI qualifier that ties the Properties built in ErrorMailPropertiesFactory to the field in
 * ErrorMailFilter that holds the mail settings.
 */
package com.norbebex.error.mail.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Target({ ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ErrorMailProperties {
}
