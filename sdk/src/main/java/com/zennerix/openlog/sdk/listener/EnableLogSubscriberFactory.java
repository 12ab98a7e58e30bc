/*
 * Placing this annotation on a configuration class imports LogSubscriberFactory as a bean, which
 * registers LogSubscriber beans and runs their consumers.
 */
package com.zennerix.openlog.sdk.listener;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(LogSubscriberFactory.class)
public @interface EnableLogSubscriberFactory {
}
