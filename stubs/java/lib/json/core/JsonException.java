package lib.json.core;

/** Stand-in for the JSON library's unchecked parse/read error. */
public class JsonException extends RuntimeException {
	JsonException(Throwable cause) {
		super(cause);
	}
}
