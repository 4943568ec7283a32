/*
 * Converts a fetched language list entity into a list of Language models, one per data entry and
 * in the same order. Each model takes its tag and name from the entry's attributes. The repository
 * passes the shared instance to Single.map.
 */
package app.live.data;

import app.live.model.Language;

import java.util.ArrayList;
import java.util.Collection;

import io.reactivex.rxjava3.functions.Function;
import kotlin.collections.CollectionsKt;

public final class LanguageListMapper<T, R> implements Function<T, R> {
    public static final LanguageListMapper INSTANCE = new LanguageListMapper();

    public LanguageListMapper() {
    }

    @Override
    public final R apply(T t) {
        LanguageListEntity entity = (LanguageListEntity)t;
        Iterable<LanguageEntity> data = entity.getData();
        // collectionSizeOrDefault sizes the list to the data's size when the data is a Collection,
        // and to 10 otherwise.
        Collection destination = (Collection)new ArrayList(CollectionsKt.collectionSizeOrDefault(data, 10));
        for (Object item : data) {
            LanguageEntity it = (LanguageEntity)item;
            Language attributes = new Language(it.getAttributes().getTag(),
                    it.getAttributes().getName());
            destination.add(attributes);
        }
        return (R)destination;
    }
}
