/*
 * Translates annotation state to and from compact in-band text messages. Messages pushed into
 * messageSubject are parsed token by token into AnnotationParameters, passed through
 * filterIfPresent, and replayed to subscribers of inBandMessages from construction on. In the
 * other direction, transmittable commands from the mode source are encoded into the same '@'-led
 * token format and exposed as annotatedEvents. The encoder's token letters match the prefixes of
 * this package's parsers, e.g. 'N' for the resource id and 'R' for rotation.
 */
package app.event.codec;

import annotation.touch.TouchHandler;
import app.annotation.AnnotationView.InbandMessage;
import app.annotation.AnnotationView.SenderIdGetter;
import app.annotation3.AnnotationCommand;
import app.annotation3.AnnotationId;
import app.annotation3.AnnotationParameters;
import app.annotation3.AnnotationPosition;
import app.annotation3.AnnotationRotation;
import app.annotation3.AnnotationScale;
import app.annotation3.Color2;
import app.annotation3.ResourceId;
import app.annotation3.SenderId;
import app.annotation3.TextParameters;
import app.optional.Optional;
import app.quality.rules.ViewUtilsKt;
import app.util.CodecUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.StringsKt;

public final class EventMessageMapper implements EventSource {
  /**
   * Callers push incoming raw messages here, and each emission runs the parsing function built in
   * the constructor.
   */
  public final PublishSubject<InbandMessage> messageSubject;

  /**
   * Holds the connection Disposable of the replayed inBandMessages; disposing it ends that
   * connection to messageSubject.
   */
  public final CompositeDisposable messageBuffer;

  /**
   * Supplies the local sender id that is written for commands whose sender is SenderId.Empty.
   */
  public final SenderIdGetter senderIdGetter;

  public final Observable<AnnotationParameters> inBandMessages;
  /**
   * Encoded outgoing messages; the chain is not shared, so each subscriber gets its own
   * subscription to the mode source.
   */
  public final Observable<InbandMessage> annotatedEvents;

  public EventMessageMapper(TouchHandler.ModeSource eventInterpreter, SenderIdGetter senderIdGetter) {
    this.senderIdGetter = senderIdGetter;
    this.messageSubject = PublishSubject.create();
    this.messageBuffer = new CompositeDisposable();
    // Parses an incoming in-band message token by token into annotation parameters.
    Function<InbandMessage, Optional<AnnotationParameters>> serialization = new Function<InbandMessage, Optional<AnnotationParameters>>() {
      @Override
      public Optional<AnnotationParameters> apply(final InbandMessage sender) {
        String string = sender.message;
        String parseString = string;
        // A leading '@' is added if absent so the sender token always parses first; an empty
        // message becomes a lone '@'.
        if (!parseString.startsWith("@")) {
          parseString = "@" + parseString;
        }
        // Fresh parser instances are built per message, so values from one message never carry
        // into the next. The list order is the search order, and every prefix in it is distinct.
        List parsers = new ArrayList<>();

        TokenParser<Pair<? extends SenderId, ? extends AnnotationId>> senderIdParser = new SenderIdParser();
        parsers.add(senderIdParser);

        TokenParser resourceIdParser = new CountParser();
        parsers.add(resourceIdParser);

        TokenParser<Boolean> draftFlagParser = new DraftFlagParser();
        parsers.add(draftFlagParser);

        TokenParser<AnnotationPosition> positionParser = new PositionParser();
        parsers.add(positionParser);

        TokenParser<AnnotationPosition> locationParser = new LocationParser();
        parsers.add(locationParser);

        TokenParser<AnnotationScale> scaleParser = new ScaleParser();
        parsers.add(scaleParser);

        TokenParser<AnnotationRotation> rotationParser = new RotationParser();
        parsers.add(rotationParser);

        TokenParser<Color2> colorParser = new ColorParser();
        parsers.add(colorParser);

        TokenParser<TextParameters> textParser = new TextParser();
        parsers.add(textParser);

        AnnotationParameters message = null;
        try {
          String string2 = parseString;

          // Each pass picks the first parser whose prefix equals the leading character and cuts
          // off as many characters as it reports. An unknown leading character stops the loop and
          // the rest is ignored, and a repeated token overwrites the earlier value. For example,
          // '@5*D' is consumed as '@5*' and then 'D'.
          while (!StringsKt.isBlank(string2)) {
            Iterator it = parsers.iterator();
            TokenParser parser;
            while (true) {
              if (it.hasNext()) {
                Object obj = it.next();
                TokenParser parser2 = (TokenParser) obj;
                if (string2.charAt(0) == parser2.prefix) {
                  parser = (TokenParser) obj;
                  break;
                }
              } else {
                parser = null;
                break;
              }
            }

            if (parser == null) break;

            string2 = string2.substring(parser.parseToken(string2));
          }
        }
        catch (Exception e) {
          // Any parser exception, such as an index out of range or a number that will not parse,
          // drops the whole message as an empty Optional.
          return new Optional<>(null, null);
        }

        // Because the forced '@' makes the sender parser run first, a message that got this far
        // has a sender pair. Fields whose tokens were absent stay null.
        Pair<? extends SenderId, ? extends AnnotationId> senderPair = senderIdParser.value;
        SenderId senderId = senderPair != null ? senderPair.getFirst() : null;
        AnnotationId annId = senderPair != null ? senderPair.getSecond() : null;
        if (senderId != null && annId != null) {
          ResourceId resourceId = (ResourceId) resourceIdParser.value;

          Boolean delete = draftFlagParser.value;
          // A missing 'D' token means the annotation is not deleted.
          boolean isDelete = delete != null ? delete.booleanValue() : false;

          message = new AnnotationParameters(senderId,
              false,
              annId,
              isDelete,
              resourceId,
              positionParser.value,
              locationParser.value,
              scaleParser.value,
              rotationParser.value,
              colorParser.value,
              textParser.value,
              2);
        }

        if (message != null)
          return new Optional<>(message, null);
        else return new Optional<>(null, null);
      }
    };
    Observable<AnnotationParameters> serialized = ViewUtilsKt.filterIfPresent(this.messageSubject.map(serialization));
    // replay(1) keeps the latest decoded parameters for late subscribers, and autoConnect(0)
    // connects at once without waiting for any subscriber, handing its Disposable to
    // messageBuffer.
    this.inBandMessages =
        serialized.replay(1)
            .autoConnect(0, new Consumer<Disposable>() {
              @Override
              public void accept(Disposable disposable) {
                EventMessageMapper.this.messageBuffer.add(disposable);
              }
            });
    // Serializes the parameters of transmittable annotation commands into in-band messages.
    Observable<InbandMessage> serialized2 = eventInterpreter.loadModes().filter(EventFilter.INSTANCE).map(new Function<AnnotationCommand, InbandMessage>() {
      @Override
      public InbandMessage apply(AnnotationCommand command) {
        Object obj;
        AnnotationParameters parameters = command.parameters;

        StringBuilder sb = new StringBuilder();
        sb.append("@");

        SenderId sender = parameters.senderId;
        // Empty stands for the local sender, whose id comes from senderIdGetter. Any SenderId
        // subtype other than Empty or Remote throws.
        if (Objects.equals(sender, SenderId.Empty.INSTANCE)) {
          obj = Integer.valueOf(EventMessageMapper.this.senderIdGetter.get());
        } else if (sender instanceof SenderId.Remote) {
          obj = Integer.valueOf(((SenderId.Remote) parameters.senderId).id);
        } else {
          throw new NoWhenBranchMatchedException();
        }

        // The id is written in hexadecimal without padding, e.g. 26 becomes '1a'.
        String string = Integer.toString(((Number) obj).intValue(), 16);
        StringBuilder builder = new StringBuilder(sb.append(string).toString());

        AnnotationId annotationId = parameters.annotationId;
        // An unspecified annotation id is written as '*', and a specific one in decimal.
        if (Objects.equals(annotationId, AnnotationId.Empty.INSTANCE)) {
          obj = '*';
        } else if (annotationId instanceof AnnotationId.Specific) {
          obj = String.valueOf(((AnnotationId.Specific) parameters.annotationId).id);
        } else {
          throw new NoWhenBranchMatchedException();
        }

        String string2 = builder.append(obj).toString();

        // A deletion carries only the 'D' token, and all other fields are left out of the message.
        if (parameters.delete) {

          string2 = string2 + "D";
        } else {
          if (parameters.resourceId != null) {
            char appendChar = 'N';
            string2 = string2 + appendChar + String.valueOf(parameters.resourceId.value);
          }
          if (parameters.line != null) {
            char appendChar2 = 'L';
            string2 = string2 + appendChar2 + CodecUtils.formatPosition(parameters.line);
          }
          if (parameters.position != null) {
            char appendChar3 = 'P';
            string2 = string2 + appendChar3 + CodecUtils.formatPosition(parameters.position);
          }
          // A scale of 100 is not written, so on the receiving side the parser leaves the scale
          // null.
          if (parameters.scale != null && parameters.scale.percentage != 100) {
            char appendChar4 = 'S';
            string2 = string2 + appendChar4 + String.valueOf(parameters.scale.percentage);
          }
          if (parameters.rotation != null) {
            int rotation = parameters.rotation.value;
            // Zero rotation is omitted, and a negative angle is shifted up by 360 once, e.g. -90
            // is sent as 'R270'.
            if (rotation != 0) {
              if (rotation < 0) {
                rotation += 360;
              }

              char appendChar5 = 'R';
              string2 = string2 + appendChar5 + String.valueOf(rotation);
            }
          }
          // The color value is appended as is, and ColorParser reads back exactly six characters
          // after the 'C'.
          if (parameters.color != null) {
            char appendChar6 = 'C';
            string2 = string2 + appendChar6 + parameters.color.value;
          }
          if (parameters.text != null) {
            StringBuilder builder2 = new StringBuilder(string2);
            // The text token is the position, then '_', then the message ended by the '|' that
            // the parser reads up to.
            builder2.append((String) ("T" + CodecUtils.formatPosition(parameters.text.position)));
            builder2.append("_");
            builder2.append(parameters.text.message);
            builder2.append('|');

            string2 = builder2.toString();
          }
        }

        return new InbandMessage(string2);
      }
    });
    this.annotatedEvents = serialized2;
  }

  @Override
  public Observable<AnnotationParameters> getInBandMessages() {
    return this.inBandMessages;
  }

  /**
   * Lets only commands marked transmittable through to the encoder; the single INSTANCE is the one
   * used in the constructor.
   */
  public static final class EventFilter<T> implements Predicate<AnnotationCommand> {
    public static final EventFilter INSTANCE = new EventFilter<>();

    @Override
    public boolean test(AnnotationCommand annotationCommand) {
      return annotationCommand.transmittable;
    }
  }

}
