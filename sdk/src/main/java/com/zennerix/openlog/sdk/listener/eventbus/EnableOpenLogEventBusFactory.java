package com.zennerix.openlog.sdk.listener.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启OpenLogEventBus，需求在Spring中注册
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({OpenLogEventBusFactory.class})
public @interface EnableOpenLogEventBusFactory {
}
