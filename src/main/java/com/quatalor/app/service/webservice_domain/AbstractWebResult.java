/*
 * Generic envelope around every server reply: data of type T, paging metadata with count, limit
 * and offset, and a response holding a status flag, a body text and a typed message. Gson fills
 * the annotated fields through the no-arg constructors. The other three fields have setters, and
 * the two update setters take strings that StringUtils turns into a boolean and an int. The nested
 * classes are inner classes, each bound to its enclosing result object.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.util.StringUtils;

public class AbstractWebResult<T> {

    /**
     * Each constant reads from the lowercase JSON word named in its SerializedName, and toString
     * returns that same word, so "warning" read in gives "warning" back out.
     */
    public enum MessageType {

        @SerializedName("danger") Danger("danger"),
        @SerializedName("success") Success("success"),
        @SerializedName("warning") Warning("warning"),
        @SerializedName("info") Info("info");

        private final String value;

        private MessageType(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    private static final String PROPERTY_DATA = "data";
    private static final String PROPERTY_METADATA = "metadata";
    private static final String PROPERTY_RESPONSE = "response";

    @SerializedName(PROPERTY_DATA)
    private T data;
    /**
     * No SerializedName, so Gson matches it only by its own field name; setHttpStatusCode sets it
     * directly.
     */
    private int httpStatusCode;
    @SerializedName(PROPERTY_METADATA)
    private Metadata metadata;
	@SerializedName(PROPERTY_RESPONSE)
	private Response response;
    private int updateVersionCode;
    private boolean updateMandatory;

	public AbstractWebResult() {
	}

    public T getData() {
        return data;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

	public Metadata getMetadata() {
		return metadata;
	}

	public Response getResponse() {
		return response;
	}

    public int getUpdateVersionCode() {
        return updateVersionCode;
    }

    public boolean isUpdateMandatory() {
        return updateMandatory;
    }

    public void setHttpStatusCode(final int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * The string goes through StringUtils.toBoolean, so whatever that method makes of the text
     * becomes the stored flag.
     */
    public void setUpdateMandatory(final String value) {
        this.updateMandatory = StringUtils.toBoolean(value);
    }

    /**
     * The string goes through StringUtils.toInt before it is stored.
     */
    public void setUpdateVersionCode(final String value) {
        this.updateVersionCode = StringUtils.toInt(value);
    }

	/**
	 * Paging figures of a list reply: count, limit and offset, all ints that read as 0 when
	 * absent.
	 */
	public class Metadata {

        private static final String PROPERTY_COUNT = "count";
        private static final String PROPERTY_LIMIT = "limit";
        private static final String PROPERTY_OFFSET = "offset";

        @SerializedName(PROPERTY_COUNT)
		private int count;
        @SerializedName(PROPERTY_LIMIT)
		private int limit;
        @SerializedName(PROPERTY_OFFSET)
		private int offset;

		public Metadata() {
		}

		public int getCount() {
			return count;
		}

		public int getLimit() {
			return limit;
		}

		public int getOffset() {
			return offset;
		}
	}

	/**
	 * status is a plain boolean, so it reads as false when the reply has no "status" key. body and
	 * message then stay null.
	 */
	public class Response {

        private static final String PROPERTY_BODY = "body";
        private static final String PROPERTY_MESSAGE = "message";
        private static final String PROPERTY_STATUS = "status";

        @SerializedName(PROPERTY_BODY)
		private Body body;
        @SerializedName(PROPERTY_MESSAGE)
		private Message message;
        @SerializedName(PROPERTY_STATUS)
		private boolean status;

		public Response() {
		}

		public Body getBody() {
			return body;
		}

		public Message getMessage() {
			return message;
		}

		public boolean getStatus() {
			return status;
		}

		/**
		 * Body and Message both read a "text" key, but each from its own nested object.
		 */
		public class Body {

            private static final String PROPERTY_TEXT = "text";

            @SerializedName(PROPERTY_TEXT)
			private String text;

			public Body() {
			}

			public String getText() {
				return text;
			}
		}

		public class Message {

            private static final String PROPERTY_TEXT = "text";
            private static final String PROPERTY_TITLE = "title";
            private static final String PROPERTY_TYPE = "type";

            @SerializedName(PROPERTY_TEXT)
			private String text;
            @SerializedName(PROPERTY_TITLE)
			private String title;
            /**
             * Filled from one of the four MessageType words.
             */
            @SerializedName(PROPERTY_TYPE)
			private MessageType type;

			public Message() {
			}

			public String getText() {
				return text;
			}

			public String getTitle() {
				return title;
			}

			public MessageType getType() {
				return type;
			}
		}
	}
}
