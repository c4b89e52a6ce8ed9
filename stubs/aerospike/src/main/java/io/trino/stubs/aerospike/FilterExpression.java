/*
 * STAND-IN: not an Aerospike server. Evaluates, for the Aerospike stand-in (see AerospikeStandIn), the filter
 * expressions that the Aerospike Java client packs with msgpack into the FILTER_EXP field: comparisons, regex,
 * and/or/not/exclusive, digest modulo, set name, the stored key, bins and bin types. A record passes only when
 * the expression is true; a missing bin or a bin of another type makes a comparison unknown, which fails.
 */
package io.trino.stubs.aerospike;

import io.trino.stubs.aerospike.RecordStore.Particle;
import io.trino.stubs.aerospike.RecordStore.StoredRecord;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates only the listed operation codes. Anything else, such as arithmetic, list or map reads,
 * or let and var, throws, and the command then fails as PARAMETER_ERROR. An Aerospike server
 * evaluates those expressions.
 */
final class FilterExpression
{
    private static final Object UNKNOWN = new Object();
    private static final Object NIL = new Object();

    // operation codes of the expression wire format
    private static final int EQ = 1;
    private static final int NE = 2;
    private static final int GT = 3;
    private static final int GE = 4;
    private static final int LT = 5;
    private static final int LE = 6;
    private static final int REGEX = 7;
    private static final int AND = 16;
    private static final int OR = 17;
    private static final int NOT = 18;
    private static final int EXCLUSIVE = 19;
    private static final int DIGEST_MODULO = 64;
    private static final int SET_NAME = 70;
    private static final int KEY_EXISTS = 71;
    private static final int KEY = 80;
    private static final int BIN = 81;
    private static final int BIN_TYPE = 82;
    private static final int QUOTED = 126;

    // regex flags
    private static final int REGEX_ICASE = 2;
    private static final int REGEX_NEWLINE = 8;

    // expression value types (index) to bin particle types
    private static final int[] PARTICLE_OF_TYPE = {0, RecordStore.PARTICLE_BOOL, RecordStore.PARTICLE_INTEGER, RecordStore.PARTICLE_STRING, 20, 19,
            RecordStore.PARTICLE_BLOB, RecordStore.PARTICLE_DOUBLE, 23, 18};

    private final Object root;

    FilterExpression(byte[] packed)
    {
        ByteBuffer buffer = ByteBuffer.wrap(packed);
        this.root = unpack(buffer);
    }

    /**
     * @throws IllegalArgumentException for an expression the stand-in does not evaluate
     */
    boolean matches(StoredRecord record)
    {
        return evaluate(root, record) == Boolean.TRUE;
    }

    private static Object evaluate(Object node, StoredRecord record)
    {
        if (node instanceof byte[] raw) {
            return literal(raw);
        }
        if (node == NIL) {
            return UNKNOWN;
        }
        if (!(node instanceof List<?> call)) {
            return node;
        }
        if (call.isEmpty() || !(call.get(0) instanceof Long code)) {
            throw new IllegalArgumentException("malformed expression");
        }
        int op = code.intValue();
        return switch (op) {
            case EQ, NE, GT, GE, LT, LE -> compare(op, evaluate(call.get(1), record), evaluate(call.get(2), record));
            case REGEX -> regex(((Long) call.get(1)).intValue(), text(call.get(2)), evaluate(call.get(3), record));
            case AND, OR -> logical(op == AND, call, record);
            case NOT -> {
                Object value = evaluate(call.get(1), record);
                yield (value instanceof Boolean bool) ? !bool : UNKNOWN;
            }
            case EXCLUSIVE -> exclusive(call, record);
            case DIGEST_MODULO -> digestModulo(record.digest(), (Long) call.get(1));
            case SET_NAME -> (record.setName() == null) ? UNKNOWN : record.setName();
            case KEY_EXISTS -> record.userKey() != null;
            case KEY -> (record.userKey() == null) ? UNKNOWN : typed(((Long) call.get(1)).intValue(),
                    new Particle(record.userKey()[0], Arrays.copyOfRange(record.userKey(), 1, record.userKey().length)));
            case BIN -> typed(((Long) call.get(1)).intValue(), record.bins().get(text(call.get(2))));
            case BIN_TYPE -> {
                Particle particle = record.bins().get(text(call.get(1)));
                yield (long) ((particle == null) ? 0 : particle.type());
            }
            case QUOTED -> call.get(1);
            default -> throw new IllegalArgumentException("expression operation " + op + " is not served by the stand-in");
        };
    }

    // a value of an expression type from a particle of the matching particle type, else unknown
    private static Object typed(int expType, Particle particle)
    {
        if (particle == null || expType >= PARTICLE_OF_TYPE.length || PARTICLE_OF_TYPE[expType] != particle.type()) {
            return UNKNOWN;
        }
        Object value = particle.value();
        return (value instanceof byte[] bytes) ? new Blob(bytes) : value;
    }

    // string and blob literals are msgpack strings that start with their particle type
    private static Object literal(byte[] raw)
    {
        if (raw.length == 0) {
            throw new IllegalArgumentException("malformed expression literal");
        }
        byte[] bytes = Arrays.copyOfRange(raw, 1, raw.length);
        return switch (raw[0]) {
            case RecordStore.PARTICLE_STRING -> new String(bytes, StandardCharsets.UTF_8);
            case RecordStore.PARTICLE_BLOB -> new Blob(bytes);
            default -> new Particle(raw[0], bytes);
        };
    }

    private static String text(Object node)
    {
        return new String((byte[]) node, StandardCharsets.UTF_8);
    }

    private static Object compare(int op, Object left, Object right)
    {
        int result;
        if (left instanceof Long l && right instanceof Long r) {
            result = Long.compare(l, r);
        }
        else if (left instanceof Double l && right instanceof Double r) {
            result = Double.compare(l, r);
        }
        else if (left instanceof String l && right instanceof String r) {
            result = Arrays.compareUnsigned(l.getBytes(StandardCharsets.UTF_8), r.getBytes(StandardCharsets.UTF_8));
        }
        else if (left instanceof Blob l && right instanceof Blob r) {
            result = Arrays.compareUnsigned(l.bytes(), r.bytes());
        }
        else if (left instanceof Boolean l && right instanceof Boolean r) {
            result = Boolean.compare(l, r);
        }
        else if (left instanceof Particle l && right instanceof Particle r && l.type() == r.type() && (op == EQ || op == NE)) {
            result = Arrays.equals(l.bytes(), r.bytes()) ? 0 : 1;
        }
        else {
            return UNKNOWN;
        }
        return switch (op) {
            case EQ -> result == 0;
            case NE -> result != 0;
            case GT -> result > 0;
            case GE -> result >= 0;
            case LT -> result < 0;
            default -> result <= 0;
        };
    }

    private static Object regex(int flags, String regex, Object value)
    {
        if (!(value instanceof String text)) {
            return UNKNOWN;
        }
        int javaFlags = ((flags & REGEX_ICASE) != 0) ? Pattern.CASE_INSENSITIVE : 0;
        javaFlags |= ((flags & REGEX_NEWLINE) != 0) ? Pattern.MULTILINE : Pattern.DOTALL;
        // Patterns are compiled with java.util.regex, so they follow Java regex syntax and only
        // the ignore-case and newline flags are honoured. An Aerospike server uses POSIX regular
        // expressions, where some patterns parse or match differently.
        return Pattern.compile(regex, javaFlags).matcher(text).find();
    }

    // and/or over true, false and unknown: a deciding value wins over unknown
    private static Object logical(boolean and, List<?> call, StoredRecord record)
    {
        boolean unknown = false;
        for (Object argument : call.subList(1, call.size())) {
            Object value = evaluate(argument, record);
            if (value instanceof Boolean bool) {
                if (bool != and) {
                    return bool;
                }
            }
            else {
                unknown = true;
            }
        }
        return unknown ? UNKNOWN : and;
    }

    private static Object exclusive(List<?> call, StoredRecord record)
    {
        int trues = 0;
        for (Object argument : call.subList(1, call.size())) {
            Object value = evaluate(argument, record);
            if (!(value instanceof Boolean bool)) {
                return UNKNOWN;
            }
            trues += bool ? 1 : 0;
        }
        return trues == 1;
    }

    // the stand-in's own digest modulo: digest bytes 8 to 11 as an unsigned little-endian number, modulo n
    private static Object digestModulo(byte[] digest, long modulo)
    {
        long value = (digest[8] & 0xFFL) | (digest[9] & 0xFFL) << 8 | (digest[10] & 0xFFL) << 16 | (digest[11] & 0xFFL) << 24;
        return value % modulo;
    }

    /**
     * Reads one msgpack value: integers as Long, floats as Double, booleans, nil, strings and binaries as raw
     * byte[], arrays as List and maps as Map.
     */
    private static Object unpack(ByteBuffer buffer)
    {
        int type = buffer.get() & 0xFF;
        if (type <= 0x7F || type >= 0xE0) {
            return (long) (byte) type;
        }
        if (type >= 0x80 && type <= 0x8F) {
            return unpackMap(buffer, type & 0x0F);
        }
        if (type >= 0x90 && type <= 0x9F) {
            return unpackList(buffer, type & 0x0F);
        }
        if (type >= 0xA0 && type <= 0xBF) {
            return raw(buffer, type & 0x1F);
        }
        return switch (type) {
            case 0xC0 -> NIL;
            case 0xC2 -> false;
            case 0xC3 -> true;
            case 0xC4, 0xD9 -> raw(buffer, buffer.get() & 0xFF);
            case 0xC5, 0xDA -> raw(buffer, buffer.getShort() & 0xFFFF);
            case 0xC6, 0xDB -> raw(buffer, buffer.getInt());
            case 0xCA -> (double) buffer.getFloat();
            case 0xCB -> buffer.getDouble();
            case 0xCC -> (long) (buffer.get() & 0xFF);
            case 0xCD -> (long) (buffer.getShort() & 0xFFFF);
            case 0xCE -> buffer.getInt() & 0xFFFFFFFFL;
            case 0xCF, 0xD3 -> buffer.getLong();
            case 0xD0 -> (long) buffer.get();
            case 0xD1 -> (long) buffer.getShort();
            case 0xD2 -> (long) buffer.getInt();
            case 0xDC -> unpackList(buffer, buffer.getShort() & 0xFFFF);
            case 0xDD -> unpackList(buffer, buffer.getInt());
            case 0xDE -> unpackMap(buffer, buffer.getShort() & 0xFFFF);
            case 0xDF -> unpackMap(buffer, buffer.getInt());
            // The msgpack ext and fixext types are among those rejected here, so an expression
            // that carries them fails rather than being read.
            default -> throw new IllegalArgumentException("msgpack type " + type + " is not served by the stand-in");
        };
    }

    private static byte[] raw(ByteBuffer buffer, int length)
    {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private static List<Object> unpackList(ByteBuffer buffer, int size)
    {
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(unpack(buffer));
        }
        return list;
    }

    private static Map<Object, Object> unpackMap(ByteBuffer buffer, int size)
    {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(unpack(buffer), unpack(buffer));
        }
        return map;
    }

    private record Blob(byte[] bytes) {}
}
