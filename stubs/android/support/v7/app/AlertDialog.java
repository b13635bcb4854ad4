package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog: the platform AlertDialog, with the Builder's
 * methods that the screens call. The two buttons take only their listener and read OK and Cancel.
 */
public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	/**
	 * Collects the dialog's parts and makes the dialog.
	 */
	public static class Builder {

		private final Context context;
		private int titleId;
		private View view;
		private CharSequence message;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Sets the title.
		 */
		public Builder setTitle(int titleId) {
			this.titleId = titleId;
			return this;
		}

		/**
		 * Sets the content view.
		 */
		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		/**
		 * Sets the message.
		 */
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * Sets the positive (OK) button.
		 */
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Sets the negative (Cancel) button.
		 */
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Sets the cancel listener.
		 */
		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		/**
		 * Makes the dialog.
		 */
		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (titleId != 0)
				dialog.setTitle(titleId);
			if (view != null)
				dialog.setView(view);
			if (message != null)
				dialog.setMessage(message);
			if (positiveListener != null)
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			if (negativeListener != null)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
