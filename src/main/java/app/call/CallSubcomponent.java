package app.call;

public interface CallSubcomponent {

    // Module instance handed to the provider factories.
    final class Builder {
    }

}
