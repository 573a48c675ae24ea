// Stand-in for Expo's module definition DSL: a module's name, events, lifecycle blocks, functions
// with their argument types, and view.
package expo.modules.kotlin.modules

import android.view.View
import kotlin.reflect.KType

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

class FunctionDefinition(val argTypes: List<() -> KType>, val body: (Array<Any?>) -> Any?)

class ViewDefinition(val type: () -> KType, val onViewDestroys: ((View) -> Unit)?)

class ModuleDefinitionData(
    val name: String,
    val events: Set<String>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
    val functions: Map<String, FunctionDefinition>,
    val view: ViewDefinition?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name: String? = null
    private val events = LinkedHashSet<String>()
    private var onCreate: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null
    private val functions = LinkedHashMap<String, FunctionDefinition>()
    private var view: ViewDefinition? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(block: () -> Unit) {
        onCreate = block
    }

    fun OnDestroy(block: () -> Unit) {
        onDestroy = block
    }

    // Unlike Expo, which derives argument types from a typed lambda, the types are listed here and
    // the body gets an untyped array; this builder has no Function, Constants, Property or Prop.
    fun AsyncFunction(name: String, argTypes: List<() -> KType>, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(argTypes, body)
    }

    fun View(type: () -> KType, block: ViewDefinitionBuilder.() -> Unit) {
        view = ViewDefinitionBuilder().apply(block).let { ViewDefinition(type, it.onViewDestroys) }
    }

    class ViewDefinitionBuilder {
        internal var onViewDestroys: ((View) -> Unit)? = null

        fun OnViewDestroys(block: (View) -> Unit) {
            onViewDestroys = block
        }
    }

    fun build() = ModuleDefinitionData(
        name ?: throw IllegalStateException("module has no Name"),
        events, onCreate, onDestroy, functions, view,
    )
}
