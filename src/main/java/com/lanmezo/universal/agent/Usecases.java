/*
 * Holds a read-only view of a use case list; a null list becomes the shared empty list EMPTY.
 */
package com.lanmezo.universal.agent;

import java.util.Collections;
import java.util.List;

public class Usecases {
    public final List<Usecase> usecases;

    public static final List<Usecase> EMPTY = Collections.emptyList();

    public Usecases(List<Usecase> usecases) {
        this.usecases = usecases != null ? Collections.unmodifiableList(usecases) : EMPTY;
    }
}
