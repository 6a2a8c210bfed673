package kd.bos.script.jsengine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.script.ScriptValidateResult;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ast.IdeErrorReporter;

/**
 * The context's error reporter. Running scripts, an error throws; validating (the compiler in IDE
 * mode), errors are kept and handed to the validate result.
 */
public class KErrorCollector implements ErrorReporter, IdeErrorReporter {

	private final boolean validateModel;
	private final List<String> errors = new ArrayList<>();

	public KErrorCollector(boolean validateModel) {
		this.validateModel = validateModel;
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
	}

	@Override
	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		if (!validateModel) {
			throw runtimeError(message, sourceName, line, lineSource, lineOffset);
		}
		errors.add("line " + line + ": " + message);
	}

	@Override
	public void warning(String message, String sourceName, int offset, int length) {
	}

	@Override
	public void error(String message, String sourceName, int offset, int length) {
		errors.add("offset " + offset + ": " + message);
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
			int lineOffset) {
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}

	/**
	 * Adds the errors kept; any error makes the result invalid, with the first as its message.
	 */
	public void fillToScriptValidateResult(ScriptValidateResult result) {
		if (errors.isEmpty()) {
			return;
		}
		result.getErrors().addAll(errors);
		result.setValid(false);
		result.setMessage(errors.get(0));
		errors.clear();
	}
}
