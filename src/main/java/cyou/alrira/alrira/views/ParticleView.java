/*
 * Draws drifting particles on a SurfaceView and joins nearby ones with faded lines. The
 * constructor reads the count, sizes and colors from XML attributes and clamps them. The surface
 * callbacks then start and stop a ParticleThread that does all the drawing. That thread fills the
 * shared particles list once. It then loops, locking the holder's canvas, moving each particle
 * with wrap-around at the view edges, calling drawLine against every other particle and painting
 * the particle itself. The loop ends when surfaceDestroyed clears its running flag and joins it.
 */
package cyou.alrira.alrira.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import e.d.a.b.b.k.d_2;

import lib.particle.view.Styleable;
import lib.particle.view.model.Particle;

import j.o.h_2;
import j.u.c_2;

import java.util.ArrayList;
import java.util.List;

public final class ParticleView extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * deltaX, deltaY, distance and fadeFactor are scratch values that each drawLine call
     * overwrites; they carry nothing from one call to the next.
     */
    public float deltaX;
    
    public float deltaY;
    
    public float distance;
    
    public float fadeFactor;
    
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed; the drawing loop checks running,
     * not this flag.
     */
    public boolean surfaceReady;
    
    public ParticleThread renderThread;
    
    public final Paint particlePaint;
    
    public final Paint linePaint;
    
    public final List<Particle> particles;
    
    public int particleCount;
    
    public int minSize;
    
    public int maxSize;
    
    public boolean drawLines;
    
    public int backgroundColor;
    
    public int particleColor;
    
    public int lineColor;
    
    public final Path linePath;
    
    /**
     * Guards the one-time fill of particles, so a thread started after the surface is recreated
     * reuses the existing particles instead of adding another batch.
     */
    public boolean particlesCreated;
    
    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        surfaceReady = false;
        particles = new ArrayList<>();
        particleCount = 20;
        minSize = 5;
        maxSize = 10;
        drawLines = true;
        backgroundColor = Color.BLACK;
        particleColor = Color.WHITE;
        lineColor = Color.WHITE;
        linePath = new Path();
        
        particlePaint = new Paint();
        particlePaint.setAntiAlias(true);
        particlePaint.setStyle(Paint.Style.FILL);
        particlePaint.setStrokeWidth(2f);
        
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
        
        // Attribute values are read by position in the Styleable.ParticleView array, so these
        // indices must follow that array's order; any missing attribute keeps the default set
        // above.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.ParticleView, 0, 0);
        drawLines = typedArray.getBoolean(1, drawLines);
        particleCount = typedArray.getInt(6, particleCount);
        minSize = typedArray.getInt(4, minSize);
        maxSize = typedArray.getInt(3, maxSize);
        particleColor = typedArray.getColor(5, particleColor);
        lineColor = typedArray.getColor(2, lineColor);
        backgroundColor = typedArray.getColor(0, backgroundColor);
        typedArray.recycle();
        
        particlePaint.setColor(particleColor);
        linePaint.setColor(lineColor);
        
        // The count is capped at 50, which also bounds the count-squared pair checks done each
        // frame. A non-positive minSize becomes 1, and maxSize is pushed above minSize: for
        // example, min 8 and max 8 become max 9.
        if (particleCount > 50) { particleCount = 50; }
        if (minSize <= 0) { minSize = 1; }
        if (maxSize <= minSize) { maxSize = minSize + 1; }
        
        // Registering this view as the holder callback is what makes surfaceCreated and
        // surfaceDestroyed start and stop rendering.
        if (getHolder() != null) { getHolder().addCallback(this); }
        surfaceReady = false;
    }
    
    // Connects two particles closer than 220 px with a line that fades out with distance.
    public static final void drawLine(ParticleView view, Canvas canvas, Particle particle1, Particle particle2) {
        float xDistance = particle1.startX - particle2.startX;
        
        view.deltaX = xDistance;
        float yDistance = particle1.startY - particle2.startY;
        
        view.deltaY = yDistance;
        // Particles 60 apart in x and 80 apart in y are 100 apart, which passes the 220 cut-off.
        view.distance = (float) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
        if (view.distance < 220) {
            view.linePath.moveTo(particle1.startX, particle1.startY);
            view.linePath.lineTo(particle2.startX, particle2.startY);
            
            // fadeFactor runs from 1 at distance 0 down to 0 at 220. At distance 110 it is 0.5,
            // and fades of 160 and 100 then give alpha 100 * 0.5 / 2 = 25.
            view.fadeFactor = (220 - view.distance) / 220;
            view.linePaint.setAlpha(
                (int)(Math.min(particle1.fade, particle2.fade) * view.fadeFactor / 2)
            );
            
            canvas.drawPath(view.linePath, view.linePaint);
            // The shared path is cleared after each draw so the next pair does not redraw this
            // segment.
            view.linePath.reset();
        }
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        
        // A thread is made only when none exists. surfaceDestroyed nulls the field, so each new
        // surface gets a new Thread, since a finished Thread cannot be started again.
        if (renderThread == null) { renderThread = new ParticleThread(); }
        if (renderThread != null) { renderThread.start(); }
        
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        
        ParticleThread particleThread = renderThread;
        if (particleThread != null) {
            // Clearing running ends the loop after its current frame, and join waits until the
            // thread has finished; an interrupt during the wait is ignored.
            particleThread.running = false;
            try {
                particleThread.join();
            } catch (InterruptedException interruptedException) {}
        }
        
        renderThread = null;
    }
    
    public final class ParticleThread extends Thread {
        
        public boolean running = true;
        
        public Canvas canvas;
        
        public void run() {
            // Particles are created on the render thread at its first run, so the width and height
            // passed in come from the view once its surface exists.
            if (!particlesCreated) {
                particlesCreated = true;
                
                for (int i = 0; i < particleCount; i++) {
                    particles.add(new Particle(c_2.b_3.i(minSize, maxSize),
                        c_2.b_3.i(0, getWidth()),
                        c_2.b_3.i(0, getHeight()),
                        ((Number) h_2.o(d_2.J0(new Integer[]{
                            Integer.valueOf(-2),
                            Integer.valueOf(-1),
                            Integer.valueOf(1),
                            Integer.valueOf(2)
                        }), c_2.b_3)).intValue(),
                        ((Number) h_2.o(d_2.J0(new Integer[]{
                            Integer.valueOf(-2),
                            Integer.valueOf(-1),
                            Integer.valueOf(1),
                            Integer.valueOf(2)
                        }), c_2.b_3)).intValue(),
                        c_2.b_3.i(70, 160))
                    );
                }
            }
            
            while (running) {
                try {
                    // lockCanvas can return null; positions still advance that pass, but nothing
                    // is drawn and nothing is posted.
                    canvas = getHolder().lockCanvas();
                    
                    SurfaceHolder sHolder = getHolder();
                    
                    synchronized (sHolder) {
                        if (canvas != null) {
                            canvas.drawColor(backgroundColor);
                        }
                        
                        for (int i = 0; i < particleCount; i++) {
                            particles.get(i).startX += (float) particles.get(i).dx;
                            particles.get(i).startY += (float) particles.get(i).dy;
                            
                            // A particle leaving one edge reappears at the opposite one: for
                            // example, an x of -1 on a 500-wide view becomes 500.
                            if (particles.get(i).startX < 0) {
                                particles.get(i).startX = getWidth();
                            } else if (particles.get(i).startX > getWidth()) {
                                particles.get(i).startX = 0f;
                            }
                            
                            if (particles.get(i).startY < 0) {
                                particles.get(i).startY = getHeight();
                            } else if (particles.get(i).startY > getHeight()) {
                                particles.get(i).startY = 0f;
                            }
                            
                            // Each pair is checked in both orders, so 20 particles make 380
                            // drawLine calls per frame; particle i's lines are drawn before its
                            // circle.
                            if (canvas != null && drawLines) {
                                for (int j = 0; j < particleCount; j++) {
                                    if (i != j) {
                                        drawLine(ParticleView.this, canvas, particles.get(i), particles.get(j));
                                    }
                                }
                            }
                            
                            // The particle's own fade value sets the dot's alpha, so dots differ
                            // in brightness.
                            particlePaint.setAlpha(particles.get(i).fade);
                            if (canvas != null) { // draw circle
                                canvas.drawCircle(particles.get(i).startX,
                                    particles.get(i).startY,
                                    particles.get(i).size,
                                    particlePaint
                                );
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    // An exception in a frame is printed and the loop goes on to the next frame,
                    // while the finally block still posts any locked canvas so the surface is not
                    // left locked.
                    e.printStackTrace();
                } finally {
                    // Release the canvas
                    if (canvas != null) { getHolder().unlockCanvasAndPost(canvas); }
                }
            }
            
        }
        
    }
    
}
