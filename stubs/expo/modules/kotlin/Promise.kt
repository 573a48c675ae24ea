// Stand-in for Expo's Promise: how an asynchronous function answers JavaScript.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
