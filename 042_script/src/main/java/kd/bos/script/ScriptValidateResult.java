package kd.bos.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking a script's syntax: valid or not, the first message and every error
 * found ("line n: message").
 */
public class ScriptValidateResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean valid;
	private String message;
	private List<String> errors = new ArrayList<>();

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getErrors() {
		return errors;
	}
}
