package app.call;

import app.room.RoomView;

public interface CallSubcomponent {

    RoomView getComponent();

    // Module instance handed to the provider factories.
    final class Builder {
    }

}
