package org.bravinor.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();

    boolean isId() default false;

    /**
     * For the id column: true lets the database number the rows, false stores the entity's own id.
     */
    boolean autoGen() default true;
}
