/*
 * Wraps DashfaceApplication.getInstance() in a function object, and mApplication() invokes it to
 * return the application instance.
 */
package de.bralevel.dashface

private object DashfaceApplicationGetter : () -> DashfaceApplication {
    override operator fun invoke(): DashfaceApplication {
        return DashfaceApplication.getInstance()
    }
}

internal fun mApplication(): DashfaceApplication = DashfaceApplicationGetter()
