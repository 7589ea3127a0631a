/*
 * Holds one shared Jackson ObjectMapper, configured once in the static initializer, through which
 * values are converted, read or written; InvokeServiceImpl uses convertValue to turn parsed JSON
 * values into declared parameter types. The mapper reads java.time types through JavaTimeModule
 * and java.util.Date through CustomDateDeserializer. That deserializer takes a token's text, picks
 * a pattern from the characters it contains, pads fractional seconds and parses the text to a
 * Timestamp. A date-only value lands at local midnight and a time-only value on day zero.
 */
package kd.bos.service.invoke;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class MserviceJacksonSerialize {

    public final static Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Modules are registered in the static block before the class can be used, and all threads
     * share the one configured mapper.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Day zero is built by the same string rules: the text has '-' and no space, so the yyyy-MM-dd
     * pattern applies and it becomes midnight in the JVM's default zone. It is set before the
     * static block runs and before any deserialization reads it.
     */
    private static final Date ZERO = CustomDateDeserializer.toTimestamp("1899-12-30");

    static {
        SimpleModule simpleModule = new SimpleModule();
        // Date targets, and Date fields inside target types, go through the custom deserializer
        // instead of Jackson's default date handling.
        mapper.registerModule(simpleModule.addDeserializer(Date.class, CustomDateDeserializer.instance));
        mapper.registerModule(new JavaTimeModule());
    }

    /**
     * Values pass through Jackson's token model, so a Date field whose source is a string or
     * number reaches the custom deserializer as text; a failed conversion surfaces as
     * IllegalArgumentException.
     */
    public static Object convertValue(Object fromValue, Class toValueType) throws IllegalArgumentException {
        return mapper.convertValue(fromValue, toValueType);
    }

    public static Object readValue(String fromValue, Class toValueType) throws JsonProcessingException {
        return mapper.readValue(fromValue, toValueType);
    }

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }


    public static class CustomDateDeserializer extends JsonDeserializer<Date> {
        public static final CustomDateDeserializer instance = new CustomDateDeserializer();

        private static Timestamp toTimestamp(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Timestamp) {
                return (Timestamp) value;
            }
            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            if (value instanceof Long) {
                return new Timestamp(((Long) value).longValue());
            }

            if (value instanceof Double) {
                // 天数，按毫秒计算，以1899-12-30为起点
                double d =  (Double) value;
                double t = d * 8.64E07;
                return new Timestamp((long) t + ZERO.getTime());
            }

            String s = value.toString();
            if (s == null) {
                return null;
            }
            s = s.trim();
            // Blank text gives null, which deserialize turns into a failure.
            if (s.length() == 0) {
                return null;
            }

            // A digit-only string is read as epoch milliseconds, so "86400000" is one day after
            // the epoch; a leading sign sends the text on to pattern matching instead.
            if (isLong(s)) {
                return new Timestamp(Long.parseLong(s));
            }

            String format = getDateFormat(s);

            s = adjustDateString(s, format);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
            try {
                // Fails for a date-only or time-only pattern, and the text then falls to the
                // branches below.
                LocalDateTime localDateTime = LocalDateTime.parse(s, formatter);
                return Timestamp.valueOf(localDateTime);
            } catch (Exception ex) {
                // 不含时间部分，按日期解析
            }

            // A time without a date is that time on day zero, as a fraction of a day count is.
            if (format.startsWith("HH")) {
                // Example: "06:00:00" has a nano-of-day of 21,600,000,000,000, so 21,600,000 ms
                // are added to day zero.
                return new Timestamp(ZERO.getTime() + LocalTime.parse(s, formatter).toNanoOfDay() / 1_000_000);
            }

            // A parse failure here propagates out, and deserialize reports it as an IOException.
            LocalDate localDate = LocalDate.parse(s, formatter);
            return toTimestamp(localDate);
        }

        private static Timestamp toTimestamp(LocalDate localDate) {
            if (localDate == null) {
                return null;
            }
            // The date becomes midnight in the JVM's default zone, so the same date text gives
            // different instants on hosts in different zones.
            ZoneId zoneId = ZoneId.systemDefault();
            ZonedDateTime zonedDateTime = localDate.atStartOfDay(zoneId);
            Date date = Date.from(zonedDateTime.toInstant());
            return new Timestamp(date.getTime());
        }

        private static Timestamp toTimestamp(LocalDateTime localDateTime) {
            return localDateTime == null ? null : Timestamp.valueOf(localDateTime);
        }

        /**
         * The checks run in order, so a 'T' wins over a space, and a space with neither '-' nor
         * '/' leaves no pattern and ends in the error. Example: text with a space, a '-' and a '.'
         * gets yyyy-MM-dd HH:mm:ss.SSS.
         */
        private static String getDateFormat(String s) {
            String format = null;
            if (s.indexOf('T') > 0) {
                if (s.indexOf('.') > 0) {
                    format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
                } else {
                    format = "yyyy-MM-dd'T'HH:mm:ss";
                }
            } else if (s.indexOf(' ') > 0) {
                if (s.indexOf('-') > 0) {
                    if (s.indexOf('.') > 0) {
                        format = "yyyy-MM-dd HH:mm:ss.SSS";
                    } else {
                        format = "yyyy-MM-dd HH:mm:ss";
                    }
                } else if (s.indexOf('/') > 0) {
                    if (s.indexOf('.') > 0) {
                        format = "yyyy/MM/dd HH:mm:ss.SSS";
                    } else {
                        format = "yyyy/MM/dd HH:mm:ss";
                    }
                }
            } else if (s.indexOf('/') > 0) {
                format = "yyyy/MM/dd";
            } else if (s.indexOf('-') > 0) {
                format = "yyyy-MM-dd";
            } else if (s.indexOf(':') > 0) {
                if (s.indexOf('.') > 0) {
                    format = "HH:mm:ss.SSS";
                } else {
                    format = "HH:mm:ss";
                }
            }
            if (format != null) {
                return format;
            }
            throw new KDException(BosErrorCode.bOS, "illegal datetime format, s='" + s + "'.", new Object[0]);
        }

        private static String adjustDateString(String s, String format) {
            if (format.endsWith(".SSS")) {
                // i counts the digits after the last '.': ".5" gives 1, so "00" is appended to
                // make ".500"; three or more digits are left as they are.
                int i = s.length() - s.lastIndexOf('.') - 1;
                if (i < 3) {
                    s = s + "000".substring(i);
                }
            }
            return s;
        }

        /**
         * An empty string would return true, but toTimestamp returns null for blank text before
         * calling this.
         */
        private static boolean isLong(String d) {
            int j = d.length();
            for (int i = 0; i < j; i++) {
                char c = d.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            // getText gives the token as a string, so even a numeric JSON value goes through the
            // string rules of toTimestamp.
            String dateString = jsonParser.getText();
            // Every failure, including the KDException for blank text, is swallowed here and
            // replaced by the IOException below, which carries the original text.
            try {
                Timestamp t = toTimestamp(dateString);
                if (t == null) {
                    throw new KDException(BosErrorCode.bOS, "JsonParser getText() Cannot be empty");
                }
                // The Timestamp's milliseconds carry over into a plain Date.
                return new Date(t.getTime());
            } catch (Exception e) {
            }
            throw new IOException("Failed to parse date: " + dateString);
        }
    }

}
