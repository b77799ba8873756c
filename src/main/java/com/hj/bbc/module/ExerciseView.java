/*
 * Shows one Exercise in the inflated exercise layout and grades a single tap on its options. The
 * constructor finds the title, four option rows with their text and marker images, the explanation
 * and the navigation buttons. setExercise then fills them for question pos of num, and ss turns
 * [br] and [u]...[/u] markup into line breaks and underlines. onClick records the first choice,
 * marks the right option and, if it differs, the chosen one, and reveals the explanation. The
 * previous and next buttons are returned by getters for the caller to wire up.
 */
package com.hj.bbc.module;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.util.ButtonSelector;
import com.hj.bbc.util.Check;

public class ExerciseView implements OnClickListener {
	
	private Exercise exercise;
	/**
	 * Indices 0..3 match option rows a..d; all four arrays share this order.
	 */
	private TextView[] optionsText=new TextView[4];
	private RelativeLayout[] selectionOptions = new RelativeLayout[4];
	private ImageView[] selections=new ImageView[4];
	private TextView title;
	private TextView explain;
	private Button previous,next;
	private int textSize;
	private Context context;
	
	/**
	 * -1 means not yet answered; onClick sets it once and then ignores further taps.
	 */
	int answer=-1;
	
	private View view;
	
	public ExerciseView(Context con){
		this.context = con;
		view = View.inflate(context, R.layout.exercise,null);
		
		// Base text size; the options use two less.
		textSize = Check.adjustFontSize();
		
		title = (TextView) view.findViewById(R.id.exercise_title);
		
		optionsText[0] = (TextView) view.findViewById(R.id.exercise_selection_texta);
		selectionOptions[0] = (RelativeLayout) view.findViewById(R.id.exercise_selectiona);
		optionsText[1] = (TextView) view.findViewById(R.id.exercise_selection_textb);
		selectionOptions[1] = (RelativeLayout) view.findViewById(R.id.exercise_selectionb);
		optionsText[2] = (TextView) view.findViewById(R.id.exercise_selection_textc);
		selectionOptions[2] = (RelativeLayout) view.findViewById(R.id.exercise_selectionc);
		optionsText[3] = (TextView) view.findViewById(R.id.exercise_selection_textd);
		selectionOptions[3] =(RelativeLayout) view.findViewById(R.id.exercise_selectiond);
		
		next = (Button) view.findViewById(R.id.exercise_button_next);
		previous = (Button) view.findViewById(R.id.exercise_button_previous);

		/////next 下一题
		next.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.btn_login, R.drawable.btn_login_pressed));
		
		RelativeLayout.LayoutParams nextlp = new RelativeLayout.LayoutParams((int)(ConstantData.WRATE*120),(int)(ConstantData.HRATE*40));
		nextlp.topMargin= (int)(ConstantData.HRATE*20);
		nextlp.rightMargin=(int)(ConstantData.WRATE*5);
		nextlp.addRule(RelativeLayout.BELOW, selectionOptions[3].getId());
		nextlp.addRule(RelativeLayout.ALIGN_RIGHT, selectionOptions[3].getId());

		selections[0] = (ImageView) view.findViewById(R.id.exercise_selection_imga);
		selections[1] = (ImageView) view.findViewById(R.id.exercise_selection_imgb);
		selections[2] = (ImageView) view.findViewById(R.id.exercise_selection_imgc);
		selections[3] = (ImageView) view.findViewById(R.id.exercise_selection_imgd);

		explain = (TextView) view.findViewById(R.id.exercise_explain);
	}
	/**
	 * pos is the 0-based question index and num the total; together they drive the numbering and
	 * decide which navigation buttons hide.
	 */
	public void setExercise(Exercise e, int pos, int num) {
		exercise =e;
		String numberText="";
		// Runs of four or three hyphens collapse to one before the line-break rule below; a plain
		// "--" is kept.
		String titleText = exercise.getTitle().replace("----", "-").replace("---","-");
		// This runs when the first "--" is before index 6 or there is none. From index 6 on, each
		// "--" then starts a new line; a shorter title has nothing from index 6 on and stays as is.
		if(titleText.length()>=6 && titleText.indexOf("--")<6) titleText = titleText.substring(0,6) + titleText.substring(6).replace("--", "\n--");
		
		// The number prefix is added after the split, so the index-6 boundary counts from the bare
		// title. Example: "Ab--cdef--g--h" becomes "Ab--cdef\n--g\n--h", then "1.Ab--cdef..." for
		// pos 0.
		titleText = (pos+1) + "." + titleText;
		title.setText(ss(titleText));		//set title
		title.setTextSize(textSize);
		
		int optionNum = exercise.getOptionNum();
		// Only four option views exist, so the option count must be at most four; rows beyond it
		// are hidden by the next loop.
		for (int i = 0; i < optionNum; i++) {//set options
			optionsText[i].setText(ss(exercise.getOption(i)));
			optionsText[i].setTextSize(textSize-2);
		}
		for(int i=optionNum;i<4;i++){
			selectionOptions[i].setVisibility(RelativeLayout.INVISIBLE);
		}
		String explainText = exercise.getExplain();
		String mark_ = "[br]";				//set explain
		// With [br] markup, each doubled [br][br] becomes one break and then every [br] turns into
		// a newline. Otherwise a newline follows each full-width semicolon. Either way, two
		// trailing newlines end the text.
		if (explainText.indexOf(mark_) != -1) {
			String duplicateMark = mark_+mark_;
			explain.setText(explainText.replace(duplicateMark, mark_).replace(mark_, "\n")+"\n\n");
		}else{
			mark_ = "；";
			explain.setText(explainText.replace(mark_, mark_+"\n")+"\n\n");
		}
		explain.setTextSize(textSize);
		
		// The first question hides previous and the last hides next; a single question hides both.
		if(pos == 0){					//set navigation button, previous and next
			previous.setVisibility(Button.INVISIBLE);
		}
		if(pos == num-1){
			next.setVisibility(Button.INVISIBLE);
		}
		
		//set options OnClickListener
		selectionOptions[0].setOnClickListener(this);
		selectionOptions[1].setOnClickListener(this);
		selectionOptions[2].setOnClickListener(this);
		selectionOptions[3].setOnClickListener(this);
		
		//set exercise number
		numberText = pos+1+" / "+num;
		TextView number = (TextView) view.findViewById(R.id.exercise_number);
		SpannableString number_SpannableString= new SpannableString(numberText);
		number_SpannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, number_SpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		number.setText(number_SpannableString);
		number.setTextSize(textSize);
		
		
	}
	/**
	 * Turns [br] into newlines, strips [u] and [/u], and underlines the text between each pair.
	 * Offsets are found in the marked-up string, so each earlier pair shifts later ones left by
	 * seven characters (three for [u], four for [/u]). Example: "a[u]b[/u]c[u]d[/u]" gives "abcd";
	 * the first pair, m=1 and n=5, underlines 1..2, and the second, m=10 and n=14, shifts to 3..4.
	 */
	public SpannableString ss(String titleText){
		while(titleText.indexOf("[br]")!=-1){
			titleText = titleText.replace("[br]","\n");
		}
		SpannableString title_SpannableString = new SpannableString(titleText.replace("[u]", "").replace("[/u]", ""));
		int m=0;
		int x=0;
		while(true){
			m=titleText.indexOf("[u]",m);
			// A [u] with no later [/u] ends the underlining; the stripped text holds no markers
			// either way.
			if(m==-1) break;
			int n=titleText.indexOf("[/u]",m+3);
			if(n==-1) break;
			x++;
			if(x==1){
				title_SpannableString.setSpan(new UnderlineSpan(), m, n-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				int y = m-(x-1)*7;
				int z = n-(x-1)*7-3;
				title_SpannableString.setSpan(new UnderlineSpan(), y, z,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The next search starts three characters into the closing tag, where "[u]" cannot
			// match.
			m=n+3;
		}
		return title_SpannableString;
	}
	public View getView(){
		return view;
	} 
	public Button getNext(){
		return next;
	}
	public Button getPrevious(){
		return previous;
	}

	@Override
	public void onClick(View v) {
		// Only the first tap counts; later taps on any row return here.
		if(answer!=-1) return;
		// The tapped row's background changes whether the choice is right or wrong.
		v.setBackgroundResource(R.drawable.exercise_selection_unselected_back);
		switch(v.getId()){
		case R.id.exercise_selectiona:
			answer = 0;
			break;
		case R.id.exercise_selectionb:
			answer = 1;
			break;
		case R.id.exercise_selectionc:
			answer = 2;
			break;
		case R.id.exercise_selectiond:
			answer = 3;
			break;
		}
		ScrollView sv=(ScrollView) view.findViewById(R.id.exercise_scroll);
		// Scrolls down by a third of ConstantData.height.
		sv.scrollBy(0, ConstantData.height/3);
		// The marker at the stored right index gets the exercise_right drawable. A wrong choice
		// only has its own marker made visible, with its existing background.
		selections[exercise.getAnswer()].setBackgroundResource(R.drawable.exercise_right);
		selections[exercise.getAnswer()].setVisibility(ImageView.VISIBLE);
		if(!exercise.check(answer)){
			selections[answer].setVisibility(ImageView.VISIBLE);
		}
		explain.setVisibility(TextView.VISIBLE);
		
		view.invalidate();
		
	}
}
