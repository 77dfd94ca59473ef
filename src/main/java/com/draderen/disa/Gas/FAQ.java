/*
 * Fetches the frequently asked questions from the web service and lists them. onCreate starts
 * WebServiceCliente.fetchDefault with this activity as listener. onResponse turns each JSON
 * object's "Pregunta" and "Respuesta" into a Question and sets a new FaqAdapter. The adapter reads
 * the activity's questions list and renders each row as a numbered title with a bullet-formatted
 * answer.
 */
package com.draderen.disa.Gas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQ extends DraderenActivity implements WebServiceListener {
	private TextView autogasTitle;
	private TextView screenTitle;
	private ListView questionList;
	List<Question> questions = new ArrayList<Question>();

	/**
	 * A failed fetch leaves the list empty and shows nothing.
	 */
	@Override
	public void onError() {

	}

	@Override
	public void onResponse(Object json) {
		JSONArray faqJson = (JSONArray) json;
		// A fresh list replaces the old one, and the adapter is built after the loop so it gets
		// this new list; if a JSONException stops parsing, the questions read so far are still
		// shown.
		questions = new ArrayList<FAQ.Question>();

		try {
			for (int i = 0; i < faqJson.length(); i++) {
				JSONObject item = faqJson.getJSONObject(i);
				Question q = new Question(this, item.getString("Pregunta"),
						item.getString("Respuesta"));
				questions.add(q);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		questionList.setAdapter(new FaqAdapter(this, this));
	}

	@Override
	public void onCreate(Bundle bundle) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(bundle);
		setContentView(R.layout.faq_layout);

		autogasTitle = (TextView) findViewById(R.id.TitleAutogas);
		autogasTitle.setTypeface(Utils.getTitleTypeface(this));

		screenTitle = (TextView) findViewById(R.id.title);
		screenTitle.setTypeface(Utils.getTitleTypeface(this));
		
		questionList = (ListView) findViewById(R.id.faqList);
		WebServiceCliente.fetchDefault(this);
	}

	/**
	 * Holds one question and its answer text, kept in FAQ.questions in response order.
	 */
	static class Question {
		String title;
		String answer;
		final FAQ faq;

		public Question(FAQ faq, String title, String answer) {
			this.faq = faq;
			this.title = title;
			this.answer = answer;
		}

	}

	public static class FaqAdapter extends ArrayAdapter<Question> {
		final FAQ faq;
		Context context;

		public FaqAdapter(FAQ faq, Context context) {
			// The adapter wraps the list the activity holds at construction, and getView reads
			// that same list by position.
			super(context, R.layout.cell_faq, faq.questions);
			this.faq = faq;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FAQHolder holder;
			// Rows are inflated and given typefaces once; recycled rows reuse the FAQHolder stored
			// in their tag.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.cell_faq, parent, false);
				holder = new FAQHolder(this);
				holder.questionText = (TextView) convertView
						.findViewById(R.id.faqText);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.faqTitle);
				holder.titleText.setTypeface(Utils.getButtonTypeface(faq));
				holder.questionText.setTypeface(Utils.getTextTypeface(faq));
				convertView.setTag(holder);

			} else {
				holder = (FAQHolder) convertView.getTag();
			}
			Question q = faq.questions.get(position);
			// Numbering starts at 1 after a leading line break, so position 0 titled "Horario"
			// shows a blank line and then "1. Horario".
			holder.titleText.setText(Html.fromHtml("<br>" + (position + 1)
					+ ". " + q.title));
			// Paragraph breaks become bullet lines
			String answerHtml = q.answer.replace("\r\n\r\n", "<br> \u00b7 ");
			// For "A\r\n\r\nB" the HTML becomes "A<br> · B", so B starts a new line with a middle
			// dot.
			holder.questionText.setText(Html.fromHtml(answerHtml));

			return convertView;
		}

		static class FAQHolder {
			TextView questionText;
			TextView titleText;
			final FaqAdapter adapter;

			FAQHolder(FaqAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}

}
