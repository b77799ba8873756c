/*
 * Shows an article's exercises as pages of an ExerciseFlipper, one ExerciseView per exercise, each
 * with Next and Previous buttons. All buttons share exerciseNum, the index of the page on screen,
 * so a button on any page moves from the current page. The flipper is built only when an article
 * is present.
 */
package com.hj.bbc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hj.bbc.R;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.Exercise;
import com.hj.bbc.module.ExerciseFlipper;
import com.hj.bbc.module.ExerciseView;
import com.hj.bbc.module.XmlFragment;

import java.util.LinkedList;

public class ExamFragment extends BaseFragment {
	XmlFragment mXmlFragment;
	Article mArticle;
	int mWhichfragment;
	private LinkedList<Exercise> exercises;
	private ExerciseFlipper exerciseFlipper;
	private ExerciseView[] exerciseViews;
	private int exerciseNum;
	int mTopicId;
	int mBookId;
	// true 时使用文章自带的题目
	private boolean ownExercise = true;

	/**
	 * Used when the system re-creates the page: it has no article and stays empty until
	 * ContentActivity reloads the article and replaces it.
	 */
	public ExamFragment() {
	}

	public ExamFragment(XmlFragment xmlFragment, Article article,
			int whichFragment) {
		mXmlFragment = xmlFragment;
		mArticle = article;
		mWhichfragment = whichFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_exam, container, false);
		ExerciseFlipper viewExamFragment = (ExerciseFlipper) view
				.findViewById(R.id.viewExamFragment);
		if (mArticle != null) {
			initExam(viewExamFragment);
		}
		return view;
	}

	private void initExam(ExerciseFlipper view) {

		// exerciseFlipper outlives the view, so one built by an earlier onCreateView on this
		// instance is removed before a new one replaces it.
		if (exerciseFlipper != null) {
			view.removeView(exerciseFlipper);
		}

		exercises = mArticle.getExercise();

		if (ownExercise) {
			exerciseFlipper = new ExerciseFlipper(getActivity(), null);
			int size = exercises.size();
			exerciseViews = new ExerciseView[size];
			// Reset to the first page, matching setToScreen(0) below.
			exerciseNum = 0;

			for (int i = 0; i < size; i++) {
				exerciseViews[i] = new ExerciseView(getActivity());
				exerciseViews[i].setExercise(exercises.get(i), i, size);
				exerciseFlipper.addView(exerciseViews[i].getView());

				exerciseViews[i].getNext().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Next stops at the last index: with 3 exercises exerciseNum goes
								// 0, 1, 2 and later clicks do nothing.
								if (exerciseNum < exercises.size() - 1) {
									exerciseNum++;
									exerciseFlipper.snapToScreen(exerciseNum);
								}
							}
						});

				exerciseViews[i].getPrevious().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Previous stops at 0, so together with the Next check exerciseNum
								// stays a valid page index.
								if (exerciseNum > 0) {
									exerciseNum--;
									exerciseFlipper.snapToScreen(exerciseNum);
								}
							}
						});
			}

			exerciseFlipper.setToScreen(0);
			view.addView(exerciseFlipper);
		}

	}

}
