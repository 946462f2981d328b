/*
 * Looks up PlayRecordActivity's views by id, assigns them to the activity's fields, and attaches a
 * click listener to each clickable one; unbind reverses both steps. Each clickable view is also
 * kept in a ClickView field of this binding, because unbind needs it to remove the listener after
 * the activity's field has been cleared. Every lookup is required, so binding must happen once the
 * layout is set.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.view.HornView;

/**
 * Binds PlayRecordActivity's views. The ten clickable views all go to target.onClick, which
 * branches on the view id.
 */
public class PlayRecordActivity_ViewBinding implements Unbinder {
  private PlayRecordActivity target;

  /**
   * Each ClickView field holds one view that carries a listener; it stays set until unbind clears
   * it.
   */
  private View recordPlayClickView;

  private View recordPauseClickView;

  private View imgEditClickView;

  private View imgSaveClickView;

  private View imgShareClickView;

  private View imgAgainClickView;

  private View imgBackClickView;

  private View imgSettingClickView;

  private View imgTtsClickView;

  private View hornTtsClickView;

  public PlayRecordActivity_ViewBinding(PlayRecordActivity target) {
    // The decor view is the search root, so the ids may sit anywhere in the window.
    this(target, target.getWindow().getDecorView());
  }

  public PlayRecordActivity_ViewBinding(final PlayRecordActivity target, View source) {
    this.target = target;

    // view is reused for every clickable lookup. The untyped view gets the listener and is stored
    // in this binding, and the cast copy goes into the activity field.
    View view;
    // Required lookups throw IllegalStateException when the id is missing or the view is not a
    // TextView.
    target.recordName = Utils.findRequiredViewAsType(source, R.id.record_name, "field 'recordName'", TextView.class);
    target.tvTimePlay = Utils.findRequiredViewAsType(source, R.id.tv_timePlay, "field 'tvTimePlay'", TextView.class);
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tv_timeTotal, "field 'tvTimeTotal'", TextView.class);
    target.tvOriginal = Utils.findRequiredViewAsType(source, R.id.tv_original, "field 'tvOriginal'", TextView.class);
    // findRequiredView checks only that the view is present; castView then checks its type and
    // names the field in its error message.
    view = Utils.findRequiredView(source, R.id.record_play, "field 'recordPlay' and method 'onClick'");
    target.recordPlay = Utils.castView(view, R.id.record_play, "field 'recordPlay'", ImageView.class);
    recordPlayClickView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables clicking
    // after this one, so a quick double tap runs onClick once. The flag is shared by all such
    // listeners, so a click on one view briefly blocks the others too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The pause button follows the same pattern and reaches the same onClick.
    view = Utils.findRequiredView(source, R.id.record_pause, "field 'recordPause' and method 'onClick'");
    target.recordPause = Utils.castView(view, R.id.record_pause, "field 'recordPause'", ImageView.class);
    recordPauseClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Views without a click handler, such as the seek bar and the two edit texts, are only
    // assigned.
    target.sbProgramPlay = Utils.findRequiredViewAsType(source, R.id.sbProgramPlay, "field 'sbProgramPlay'", SeekBar.class);
    target.recText = Utils.findRequiredViewAsType(source, R.id.rec_text, "field 'recText'", EditText.class);
    target.tranLayout = Utils.findRequiredViewAsType(source, R.id.trans_layout, "field 'tranLayout'", LinearLayout.class);
    target.tranText = Utils.findRequiredViewAsType(source, R.id.trans_text, "field 'tranText'", EditText.class);
    // The edit, save, share and again images are wired the same way, each with its own debounced
    // listener.
    view = Utils.findRequiredView(source, R.id.img_edit, "field 'imgEdit' and method 'onClick'");
    target.imgEdit = Utils.castView(view, R.id.img_edit, "field 'imgEdit'", ImageView.class);
    imgEditClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_save, "field 'imgSave' and method 'onClick'");
    target.imgSave = Utils.castView(view, R.id.img_save, "field 'imgSave'", ImageView.class);
    imgSaveClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share, "field 'imgShare' and method 'onClick'");
    target.imgShare = Utils.castView(view, R.id.img_share, "field 'imgShare'", ImageView.class);
    imgShareClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_again, "field 'imgAgain' and method 'onClick'");
    target.imgAgain = Utils.castView(view, R.id.img_again, "field 'imgAgain'", ImageView.class);
    imgAgainClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvTranslation = Utils.findRequiredViewAsType(source, R.id.tv_translation, "field 'tvTranslation'", TextView.class);
    target.resultLog = Utils.findRequiredViewAsType(source, R.id.result_log, "field 'resultLog'", TextView.class);
    target.playDesLayout = Utils.findRequiredViewAsType(source, R.id.play_des_layout, "field 'playDesLayout'", LinearLayout.class);
    target.proLayout = Utils.findRequiredViewAsType(source, R.id.pro_layout, "field 'proLayout'", LinearLayout.class);
    // The back image is routed through target.onClick like the other buttons, so the activity
    // decides what back does.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onClick'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.proGress = Utils.findRequiredViewAsType(source, R.id.pro_Gress, "field 'proGress'", ProgressBar.class);
    target.proPoint = Utils.findRequiredViewAsType(source, R.id.pro_point, "field 'proPoint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_setting, "field 'imgSetting' and method 'onClick'");
    target.imgSetting = Utils.castView(view, R.id.img_setting, "field 'imgSetting'", ImageView.class);
    imgSettingClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_tts, "field 'imgTts' and method 'onClick'");
    target.imgTts = Utils.castView(view, R.id.img_tts, "field 'imgTts'", ImageView.class);
    imgTtsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // hornTts must be the custom HornView; any other view type under this id fails here.
    view = Utils.findRequiredView(source, R.id.horn_tts, "field 'hornTts' and method 'onClick'");
    target.hornTts = Utils.castView(view, R.id.horn_tts, "field 'hornTts'", HornView.class);
    hornTtsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because target is cleared on the first.
    PlayRecordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's view fields are cleared before the listeners are removed.
    target.recordName = null;
    target.tvTimePlay = null;
    target.tvTimeTotal = null;
    target.tvOriginal = null;
    target.recordPlay = null;
    target.recordPause = null;
    target.sbProgramPlay = null;
    target.recText = null;
    target.tranLayout = null;
    target.tranText = null;
    target.imgEdit = null;
    target.imgSave = null;
    target.imgShare = null;
    target.imgAgain = null;
    target.tvTranslation = null;
    target.resultLog = null;
    target.playDesLayout = null;
    target.proLayout = null;
    target.imgBack = null;
    target.proGress = null;
    target.proPoint = null;
    target.imgSetting = null;
    target.imgTts = null;
    target.hornTts = null;

    // Removing the listeners drops each anonymous listener's reference to the activity, which it
    // captured as target.
    recordPlayClickView.setOnClickListener(null);
    recordPlayClickView = null;
    recordPauseClickView.setOnClickListener(null);
    recordPauseClickView = null;
    imgEditClickView.setOnClickListener(null);
    imgEditClickView = null;
    imgSaveClickView.setOnClickListener(null);
    imgSaveClickView = null;
    imgShareClickView.setOnClickListener(null);
    imgShareClickView = null;
    imgAgainClickView.setOnClickListener(null);
    imgAgainClickView = null;
    imgBackClickView.setOnClickListener(null);
    imgBackClickView = null;
    imgSettingClickView.setOnClickListener(null);
    imgSettingClickView = null;
    imgTtsClickView.setOnClickListener(null);
    imgTtsClickView = null;
    hornTtsClickView.setOnClickListener(null);
    hornTtsClickView = null;
  }
}
