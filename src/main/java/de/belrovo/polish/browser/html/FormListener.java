package de.belrovo.polish.browser.html;

/**
 * Defines callback methods for form processing.
 */
public interface FormListener
{
	/**
	 * Called when a form is submitted.
	 *
	 * @param action The action string of the form.
	 * @param method The HTTP method of the form.
	 * @param data   The query built from the current form.
	 */
	public abstract String onFormSubmit(String action, String method, String data);

	/**
	 * Called when a form is reset.
	 *
	 * @param action The action string of the form.
	 * @param method The HTTP method of the form.
	 * @param data   The query built from the current form.
	 */
	public abstract String onFormReset(String action, String method, String data);
}
