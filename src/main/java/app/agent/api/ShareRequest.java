/*
 * Describes a share request: the channel, the usecase, the message body, the target and a subject,
 * all final once built. The builders fix channel, usecase and target at creation and let the body
 * be set in a chain.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Usecase;

public class ShareRequest {
    public enum ShareChannel { SMS, EMAIL, URL }

    public final ShareChannel channel;
    public final Usecase usecase;
    public final String body;
    public final String target;
    public final String subject;

    /**
     * Parameter order puts body before target; both are Strings, so swapped arguments compile
     * without error.
     */
    public ShareRequest(
            ShareChannel channel,
            Usecase usecase,
            String body,
            String target,
            String subject
    ) {
        this.channel = channel;
        this.usecase = usecase;
        this.target = target;
        this.subject = subject;
        this.body = body;
    }

    public static class ShareRequestBuilder {
        public final ShareChannel channel;
        public final Usecase usecase;
        public final String target;
        public String body;
        public String subject;

        /**
         * Channel, usecase and target are final and set only here; body and subject start null.
         */
        public ShareRequestBuilder(ShareChannel channel, Usecase usecase, String target) {
            this.channel = channel;
            this.usecase = usecase;
            this.target = target;
        }

        public ShareRequestBuilder withBody(String body) {
            this.body = body;
            return this;
        }
    }

    /**
     * Fixes the channel to SMS, so callers supply only the usecase and target.
     */
    public static class SmsShareRequestBuilder extends ShareRequestBuilder {
        public SmsShareRequestBuilder(Usecase usecase, String target) {
            super(ShareChannel.SMS, usecase, target);
        }

        @Override
        public ShareRequestBuilder withBody(String body) {
            this.body = body;
            return this;
        }
    }

}
