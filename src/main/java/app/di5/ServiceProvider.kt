/*
 * Extends KoinAware with a getContainer method that returns a Scope.
 */
package app.di5

import scope.Scope

interface ServiceProvider : KoinAware {

    fun getContainer(): Scope

}
