/*
 * Stand-in for the host's ApplicationContextFactory, which no registry serves: a real Spring
 * context over the library's own @Configuration classes, holding only the member the library calls.
 */
package com.controlj.green.modulesupport.context;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ApplicationContextFactory {
    private static final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext("com.dranotia.messaging");

    public static <T> T getBean(Class<T> type, String beanName, Object[] args) {
        return type.cast(context.getBean(beanName, args));
    }
}
