package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

import com.quatalor.app.util.StringUtils;

public class AbstractWebResult<T> {

    public enum MessageType {

        @c_2("danger") Danger("danger"),
        @c_2("success") Success("success"),
        @c_2("warning") Warning("warning"),
        @c_2("info") Info("info");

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

    @c_2(PROPERTY_DATA)
    private T data;
    private int httpStatusCode;
    @c_2(PROPERTY_METADATA)
    private Metadata metadata;
	@c_2(PROPERTY_RESPONSE)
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

    public void setUpdateMandatory(final String value) {
        this.updateMandatory = StringUtils.toBoolean(value);
    }

    public void setUpdateVersionCode(final String value) {
        this.updateVersionCode = StringUtils.toInt(value);
    }

	public class Metadata {

        private static final String PROPERTY_COUNT = "count";
        private static final String PROPERTY_LIMIT = "limit";
        private static final String PROPERTY_OFFSET = "offset";

        @c_2(PROPERTY_COUNT)
		private int count;
        @c_2(PROPERTY_LIMIT)
		private int limit;
        @c_2(PROPERTY_OFFSET)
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

	public class Response {

        private static final String PROPERTY_BODY = "body";
        private static final String PROPERTY_MESSAGE = "message";
        private static final String PROPERTY_STATUS = "status";

        @c_2(PROPERTY_BODY)
		private Body body;
        @c_2(PROPERTY_MESSAGE)
		private Message message;
        @c_2(PROPERTY_STATUS)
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

		public class Body {

            private static final String PROPERTY_TEXT = "text";

            @c_2(PROPERTY_TEXT)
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

            @c_2(PROPERTY_TEXT)
			private String text;
            @c_2(PROPERTY_TITLE)
			private String title;
            @c_2(PROPERTY_TYPE)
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
