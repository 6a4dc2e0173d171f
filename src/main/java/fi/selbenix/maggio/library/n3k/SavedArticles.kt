package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * The user's saved articles, by publisher id. Expressions ask `isSaved(id)` and make a tap
 * target with `toggle(id)` that saves or removes the article.
 */
class SavedArticles(
    articlesObservable: Observable<Set<String>> = Observable.empty(),
    private val toggleArticle: (String) -> Unit = {},
) : EvaluationNamespace {
    /**
     * A tap target that saves the article, or removes it when it is saved.
     */
    data class Toggle(val articleId: String)

    private val articlesSubject = BehaviorSubject.create<Set<String>>()

    /** The ids saved now; empty until the service has given its first list. */
    val currentArticles = CurrentValueObservable(articlesSubject)

    init {
        articlesSubject.onNext(emptySet())
        articlesObservable.subscribe(articlesSubject::onNext, { })
    }

    fun toggleSaved(toggle: Toggle) {
        toggleArticle(toggle.articleId)
    }

    override fun get(name: String): Any? = when (name) {
        "isSaved" -> idFunc { id -> currentArticles.value?.contains(id) ?: false }
        "toggle" -> idFunc { id -> Toggle(id) }
        else -> null
    }

    private fun idFunc(f: (String) -> Any): AnyFunc = object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 1) {
                throw RunError.BadNumberOfArguments(1, parameters.size)
            }
            val id = parameters[0] ?: return null
            return f(id as? String ?: throw RunError.ParameterConversionFailure(0, id, String::class.toString()))
        }
    }
}
