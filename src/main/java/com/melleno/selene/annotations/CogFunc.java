package com.melleno.selene.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a platform method that the core may call by name. gen/CogFuncRegister.java is generated
 * from these annotations: the affinity becomes the register's flag and args its parameter list.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CogFunc {

    /**
     * Which process context may run the method: ANY (flag 1), the app (flag 3) or the background
     * service (flag 5).
     */
    enum Affinity {
        /**
         * These flag values go into the generated register as they stand, so changing one changes
         * what the register holds.
         */
        ANY(1),
        APP(3),
        SVC(5);

        public final int flag;

        Affinity(int flag) {
            this.flag = flag;
        }
    }

    /**
     * A method without an affinity may be run from any context.
     */
    Affinity affinity() default Affinity.ANY;

    // the argument names in call order, comma separated; empty when the method takes none.
    String args() default "";
}
