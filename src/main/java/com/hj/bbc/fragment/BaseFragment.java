package com.hj.bbc.fragment;

import android.support.v4.app.Fragment;

/**
 * 文章内容页(文本、网页、双语、练习)的基类
 */
public class BaseFragment extends Fragment {
}
