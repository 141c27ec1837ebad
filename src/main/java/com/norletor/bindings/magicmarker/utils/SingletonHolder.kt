/*
 * Lazily builds one instance from an argument with double-checked locking; the first caller's
 * argument wins and later arguments are ignored.
 */
package com.norletor.bindings.magicmarker.utils

open class SingletonHolder<T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val existing = instance

        if (existing != null) {
            return existing
        }

        return synchronized(this) {
            val existingUnderLock = instance

            if (existingUnderLock != null) {
                existingUnderLock
            } else {
                val created = creator!!(arg)
                instance = created
                // Released after first use so the creator's captured state is no longer held.
                creator = null
                created
            }
        }
    }

    fun getInstance(): T? = instance
}
