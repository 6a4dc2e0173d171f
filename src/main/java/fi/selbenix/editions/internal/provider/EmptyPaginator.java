package fi.selbenix.editions.internal.provider;

import fi.selbenix.editions.Page;
import fi.selbenix.editions.Paginator;

import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

public final class EmptyPaginator implements Paginator {
    public static final int $stable = 0;

    /**
     * Answers at once on the calling thread with a successful page holding an empty list. Every
     * call gives the same result.
     */
    @Override // fi.selbenix.editions.Paginator
    public void next(Function1 function1) {
        function1.invoke(new Result(new Page(false, EmptyList.INSTANCE)));
    }
}
