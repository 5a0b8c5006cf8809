// Stand-in for Layer's messaging SDK query (com.layer.sdk.query.Query): the messaging cloud cannot
// be had here; LayerClient.executeQuery runs it over what the in-process service's device holds.
package com.layer.sdk.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Query<T extends Queryable> {
    private final Class<T> type;
    private final Predicate predicate;
    private final SortDescriptor sortDescriptor;
    private final long limit;

    private Query(Builder<T> builder) {
        this.type = builder.type;
        this.predicate = builder.predicate;
        this.sortDescriptor = builder.sortDescriptor;
        this.limit = builder.limit;
    }

    public static <T extends Queryable> Builder<T> builder(Class<T> type) {
        return new Builder<T>(type);
    }

    /**
     * Keeps the candidates of this query's type that match its predicate, in its order, up to its
     * limit. Called by the client with everything its device holds.
     */
    public List<T> select(Collection<? extends Queryable> candidates) {
        List<T> result = new ArrayList<T>();
        for (Queryable candidate : candidates) {
            if (type.isInstance(candidate) && (predicate == null || predicate.matches(candidate))) {
                result.add(type.cast(candidate));
            }
        }
        if (sortDescriptor != null) {
            Collections.sort(result, new Comparator<T>() {
                @Override
                public int compare(T left, T right) {
                    return sortDescriptor.compare(left, right);
                }
            });
        }
        if (limit > 0 && result.size() > limit) {
            result = new ArrayList<T>(result.subList(0, (int) limit));
        }
        return result;
    }

    public static class Builder<T extends Queryable> {
        private final Class<T> type;
        private Predicate predicate;
        private SortDescriptor sortDescriptor;
        private long limit;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> predicate(Predicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder<T> sortDescriptor(SortDescriptor sortDescriptor) {
            this.sortDescriptor = sortDescriptor;
            return this;
        }

        /** 0 means no limit. */
        public Builder<T> limit(long limit) {
            this.limit = limit;
            return this;
        }

        public Query<T> build() {
            return new Query<T>(this);
        }
    }
}
