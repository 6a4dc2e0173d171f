/*
 * Models the three list requests: fetching everything, adding an item with a body, and deleting
 * one.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Operation {
	object GetAll : Operation()

	class Add(
		val list: String,
		val item: String,
		val body: Map<String, Any>,
	) : Operation()

	class Delete(
		val list: String,
		val item: String,
	) : Operation()
}
