package app.event.codec;

import annotation.touch.TouchHandler;
import app.annotation.InbandMessage;
import app.annotation.SenderIdGetter;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

/**
 * Decodes incoming in-band messages into annotation parameters and encodes transmittable
 * annotation commands back into message strings.
 */
public final class EventMessageMapper implements EventSource {
  public final l.a.a.l.a<InbandMessage> messageSubject;

  public final l.a.a.c.a messageBuffer;

  public final SenderIdGetter senderIdGetter;

  public final l.a.a.b.d<AnnotationParameters> inBandMessages;
  public final l.a.a.b.d<InbandMessage> annotatedEvents;

  public EventMessageMapper(TouchHandler.ModeSource eventInterpreter, SenderIdGetter senderIdGetter) {
    this.senderIdGetter = senderIdGetter;
    this.messageSubject = new l.a.a.l.a<>();
    this.messageBuffer = new l.a.a.c.a();
    // Parses an incoming in-band message token by token into annotation parameters.
    l.a.a.e.f_2<InbandMessage, Optional<AnnotationParameters>> serialization = new l.a.a.e.f_2<InbandMessage, Optional<AnnotationParameters>>() {
      @Override
      public Optional<AnnotationParameters> a(final InbandMessage sender) {
        String string = sender.getMessage();
        String parseString = string;
        // A leading '@' is added if absent so the sender token always parses first; an empty
        // message throws here, outside the try.
        if (parseString.charAt(0) != '@') {
          parseString = "@" + parseString;
        }
        // Each token is dispatched by its one-character prefix, so two parsers must never share a
        // prefix.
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

          // Parsing stops at the end of the string or at the first character that no parser
          // claims; any remaining text is ignored.
          while (!f.b0.g.m(string2)) {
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

            // Each parser returns the length of its token, which is cut off before the next pass.
            string2 = string2.substring(parser.parseToken(string2));
          }
        }
        catch (Exception e) {
          return new Optional<>(null, null);
        }

        Pair<? extends SenderId, ? extends AnnotationId> senderPair = senderIdParser.value;
        SenderId senderId = senderPair != null ? senderPair.getFirst() : null;
        AnnotationId annId = senderPair != null ? senderPair.getSecond() : null;
        // A message without both a sender and an annotation id produces no parameters.
        if (senderId != null && annId != null) {
          ResourceId resourceId = (ResourceId) resourceIdParser.value;

          Boolean delete = draftFlagParser.value;
          // The delete flag is false unless a 'D' token was present.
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
    // Messages that failed to decode are dropped here.
    l.a.a.b.d<AnnotationParameters> serialized = ViewUtilsKt.filterSome(this.messageSubject.m(serialization));
    // The decoding chain is shared, and its subscription is kept in the buffer so it can be
    // disposed along with the mapper.
    this.inBandMessages =
        serialized.p(1)
            .w(0, new l.a.a.e.d<l.a.a.c.c>() {
              @Override
              public void a(l.a.a.c.c disposable) {
                EventMessageMapper.this.messageBuffer.c(disposable);
              }
            });
    // Serializes the parameters of transmittable annotation commands into in-band messages.
    l.a.a.b.d<InbandMessage> serialized2 = eventInterpreter.loadModes().i(EventFilter.INSTANCE).m(new l.a.a.e.f_2<AnnotationCommand, InbandMessage>() {
      @Override
      public InbandMessage a(AnnotationCommand command) {
        Object obj;
        AnnotationParameters parameters = command.getParameters();

        StringBuilder sb = new StringBuilder();
        sb.append("@");

        SenderId sender = parameters.getSenderId();
        // An empty sender is replaced by the local sender id.
        if (Objects.equals(sender, SenderId.Empty.instance)) {
          obj = Integer.valueOf(EventMessageMapper.this.senderIdGetter.get());
        } else if (sender instanceof SenderId.Remote) {
          obj = Integer.valueOf(((SenderId.Remote) parameters.getSenderId()).getId());
        } else {
          throw new NoWhenBranchMatchedException();
        }

        // The sender is written in hex, for example 10 becomes "a". The parser reads exactly one
        // digit, so only ids 0 to 15 survive a round trip.
        String string = Integer.toString(((Number) obj).intValue(), 16);
        StringBuilder builder = new StringBuilder(sb.append(string).toString());

        AnnotationId annotationId = parameters.getAnnotationId();
        if (Objects.equals(annotationId, AnnotationId.Empty.instance)) {
          // '*' stands for an empty annotation id and is decoded back to the empty id.
          obj = '*';
        } else if (annotationId instanceof AnnotationId.Specific) {
          obj = String.valueOf(((AnnotationId.Specific) parameters.getAnnotationId()).getId());
        } else {
          throw new NoWhenBranchMatchedException();
        }

        String string2 = builder.append(obj).toString();

        // A delete message carries only the sender and id; all other fields are skipped.
        if (parameters.getDelete()) {

          string2 = string2 + "D";
        } else {
          if (parameters.getResourceId() != null) {
            char appendChar = 'N';
            string2 = string2 + appendChar + String.valueOf(parameters.getResourceId().getValue());
          }
          if (parameters.getLine() != null) {
            char appendChar2 = 'L';
            string2 = string2 + appendChar2 + CodecUtils.formatPosition(parameters.getLine());
          }
          if (parameters.getPosition() != null) {
            char appendChar3 = 'P';
            string2 = string2 + appendChar3 + CodecUtils.formatPosition(parameters.getPosition());
          }
          // A scale of 100 percent is omitted, and a missing scale is decoded as null.
          if (parameters.getScale() != null && parameters.getScale().getPercentage() != 100) {
            char appendChar4 = 'S';
            string2 = string2 + appendChar4 + String.valueOf(parameters.getScale().getPercentage());
          }
          if (parameters.getRotation() != null) {
            int rotation = parameters.getRotation().getValue();
            if (rotation != 0) {
              // Negative rotations are shifted into 0..359, for example -90 becomes 270, because
              // the rotation parser reads only digits.
              if (rotation < 0) {
                rotation += 360;
              }

              char appendChar5 = 'R';
              string2 = string2 + appendChar5 + String.valueOf(rotation);
            }
          }
          if (parameters.getColor() != null) {
            char appendChar6 = 'C';
            string2 = string2 + appendChar6 + parameters.getColor().getValue();
          }
          if (parameters.getText() != null) {
            StringBuilder builder2 = new StringBuilder(string2);
            // The text token is the position, then '_', then the message. The parser expects the
            // message to end with '|', which is not appended here.
            builder2.append((String) ("T" + CodecUtils.formatPosition(parameters.getText().getPosition())));
            builder2.append("_");
            builder2.append(parameters.getText().getMessage());

            string2 = builder2.toString();
          }
        }

        return new InbandMessage(string2);
      }
    });
    this.annotatedEvents = serialized2;
  }

  @Override
  public l.a.a.b.d<AnnotationParameters> getInBandMessages() {
    return this.inBandMessages;
  }

  /**
   * Passes only commands whose transmittable flag is set.
   */
  public static final class EventFilter<T> implements l.a.a.e.g<AnnotationCommand> {
    public static final EventFilter INSTANCE = new EventFilter<>();

    @Override
    public boolean a(AnnotationCommand annotationCommand) {
      return annotationCommand.getTransmittable();
    }
  }

}
