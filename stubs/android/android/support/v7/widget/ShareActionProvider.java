// Stand-in for appcompat-v7's ShareActionProvider: keeps the share intent and, when tapped,
// offers it through the platform's chooser.
package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.View;
import android.widget.Button;

public class ShareActionProvider extends ActionProvider {
	private final Context context;
	private Intent shareIntent;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	public void setShareIntent(Intent intent) {
		shareIntent = intent;
	}

	@Override
	public View onCreateActionView() {
		// Unlike appcompat, whose action view lists share targets with their history, this stub
		// shows a plain button labeled Share.
		Button button = new Button(context);
		button.setText("Share");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPerformDefaultAction();
			}
		});
		return button;
	}

	@Override
	public boolean onPerformDefaultAction() {
		if (shareIntent != null) {
			context.startActivity(Intent.createChooser(shareIntent, null));
		}
		return true;
	}
}
