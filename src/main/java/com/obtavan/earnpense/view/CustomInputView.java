/*
 * Builds a labeled form field that shows either a text box or a drop-down list, chosen by the
 * viewMode attribute. The constructor reads the styled attributes and inflates custom_input_layout
 * into this vertical layout. It finds the title, text box and spinner by child position, so the
 * inflated layout must keep that order. Mode 0 wires the text field and mode 1 wires the spinner,
 * hiding the other container. Each public method acts only on the view its mode wired and
 * otherwise does nothing or returns null or -1.
 */
package com.obtavan.earnpense.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obtavan.earnpense.R;

public class CustomInputView extends LinearLayout {

    private final TextView title;

    private TextInputLayout inputLayout;

    private RelativeLayout spinnerLayout;

    private TextInputEditText inputView;

    private Spinner spinner;

    public CustomInputView(Context context) {
        this(context,null);
    }

    /**
     * defStyleAttr is dropped here, so style attributes passed this way are not applied.
     */
    public CustomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    /**
     * defStyleAttr and defStyleRes are both dropped; only the XML attributes reach the main
     * constructor.
     */
    public CustomInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs);
    }

    public CustomInputView(Context context, AttributeSet attrs) {

        super(context,attrs);

        // These defaults apply when the view is built in code without attributes: no title, mode 0
        // and an empty text field.
        String titleLabel="", hint="", text = null;
        // A value of -1 marks entries, inputType and maxLength as not set, and later steps skip
        // any that stay -1.
        int titleLabelColor = Color.WHITE, entries = -1, viewMode = 0, inputType = -1, maxLength = -1;

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomInputView, 0, 0);
            titleLabel = a.getString(R.styleable.CustomInputView_titleLabel);
            titleLabelColor = a.getColor(R.styleable.CustomInputView_titleLabelColor, Color.WHITE);
            viewMode = a.getInt(R.styleable.CustomInputView_viewMode, 0);
            hint = a.getString(R.styleable.CustomInputView_hint);
            entries = a.getResourceId(R.styleable.CustomInputView_entries, -1);
            inputType = a.getInt(R.styleable.CustomInputView_inputType, -1);
            text = a.getString(R.styleable.CustomInputView_text);
            maxLength = a.getInt(R.styleable.CustomInputView_maxLength, -1);
            // The TypedArray is recycled only after every value has been read from it.
            a.recycle();
        }

        this.setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is true, the inflated views become direct children of this view,
        // which the getChildAt calls below depend on.
        inflater.inflate(R.layout.custom_input_layout,this, true);

        // Converts 5dp to pixels, so a screen with density 2.0 gets 10px of padding on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        this.setPadding(padding,padding,padding,padding);

        title = (TextView) this.getChildAt(0);

        // The title stays visible only when a non-empty label was given; getString returns null
        // when the attribute is absent.
        if(titleLabel!=null && titleLabel.length() != 0) {
            title.setText(Html.fromHtml(titleLabel));
            if (titleLabelColor != -1) title.setTextColor(titleLabelColor);
            title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }else
            title.setVisibility(GONE);

        inputLayout = (TextInputLayout) this.getChildAt(1);
        RelativeLayout spLayout = (RelativeLayout) this.getChildAt(2);

        // Any viewMode other than 0 or 1 leaves both inputView and spinner null, so every accessor
        // becomes a no-op.
        switch (viewMode){

            case 0:
                // Takes the second child of the TextInputLayout's first FrameLayout, so it depends
                // on that widget's inner view order.
                inputView = (TextInputEditText) ((FrameLayout) inputLayout.getChildAt(0)).getChildAt(1);
                if(inputType != -1){
                    inputView.setInputType(inputType);
                    // The show/hide icon is added only when the type matches one of these two
                    // password combinations exactly; other flags added to them skip it.
                    if(inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                            inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)){
                        inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    }
                }
                inputLayout.setVisibility(VISIBLE);
                inputLayout.setHint(hint);
                spLayout.setVisibility(GONE);
                if(text != null)
                    inputView.setText(text);

                if(maxLength != -1){
                    // This replaces any existing filters with a single length cap, so with
                    // maxLength 10 any typing past ten characters is cut off.
                    inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                }
            break;

            case 1:
                spinnerLayout = spLayout;
                inputLayout.setVisibility(GONE);
                spLayout.setVisibility(VISIBLE);

                spinner = (Spinner) spLayout.getChildAt(0);

                if(entries != -1){
                    // Loads a string-array resource, and the dropdown item layout is used for each
                    // row.
                    ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(),entries,
                            android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                }
            break;
        }
    }

    public void setAdapter(SpinnerAdapter adapter){
        if(spinner != null) spinner.setAdapter(adapter);
    }

    public SpinnerAdapter getAdapter(){
        if(spinner != null) return spinner.getAdapter();
        return null;
    }

    /**
     * Returns null in spinner mode, since inputView is set only in text mode.
     */
    public String getText(){
        if(inputLayout != null && inputView != null){
            Editable editable = inputView.getText();
            return editable != null ? editable.toString() : null;
        }
        return null;
    }

    /**
     * inputLayout is set in every mode, so in spinner mode a non-null error is shown as a short
     * toast, while a null error does nothing.
     */
    public void setError(CharSequence error){
        if(inputLayout != null){
            if(inputView != null){
                inputView.setError(error);
            }else if(error != null){
                Toast.makeText(inputLayout.getContext(),error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This does nothing in spinner mode because it has no toast fallback.
     */
    public void setError(CharSequence error, Drawable icon){
        if(inputLayout != null && inputView != null){
            inputView.setError(error,icon);
        }
    }

    public Object getSelectedItem(){
        if(spinner != null) return spinner.getSelectedItem();
        return null;
    }

    public int getSelectedItemPosition(){
        if(spinner != null) return spinner.getSelectedItemPosition();
        // Returns -1 outside spinner mode, which is the same value the spinner gives when nothing
        // is selected.
        return -1;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelecteListener){
        if(spinner != null) spinner.setOnItemSelectedListener(onItemSelecteListener);
    }

    public void setSelection(int index){
        if(spinner != null) spinner.setSelection(index);
    }

    public void setText(String text){
        if(inputLayout != null && inputView != null){
            inputView.setText(text);
        }
    }

    /**
     * This changes the text only; a title hidden because no label was given stays hidden.
     */
    public void setTitleText(Spanned text){
        if(title != null){
            title.setText(text);
        }
    }
}
